/*
 * Launches MainActivity through AppHost and prints its main screen to standard output. The output
 * lists the action-bar titles, the map's centre and zoom, each point and line overlay, the
 * bottom-bar text, and whether the welcome pop-up is showing. It only reads the screen and makes
 * no assertions.
 */
package com.lorrito.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app (the manifest's launcher activity) against the stand-in map service and prints what its
 * main screen holds. Not a test: it asserts nothing, and `mvn test` leaves it out (README: the start command).
 */
public class StartApp extends AppHost {
	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		System.out.println("== ECG main screen");
		// RoboMenu collects the items that onCreateOptionsMenu inflates so their titles can be
		// listed.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		}
		System.out.println("action bar: " + items);
		MapView map = (MapView) main.findViewById(R.id.map);
		System.out.println("map centre: " + map.getMapCenter() + ", zoom " + map.getZoomLevel());
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> points = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < points.size(); i++) {
					OverlayItem item = (OverlayItem) points.getItem(i);
					System.out.println("point " + item.getUid() + " at " + item.getPoint()
							+ (item.getDrawable() != null ? " with its icon" : ""));
				}
			} else if (overlay instanceof PathOverlay) {
				PathOverlay line = (PathOverlay) overlay;
				// The mask keeps the colour's red, green and blue bytes and drops alpha, so an
				// opaque green prints as #00ff00.
				System.out.println(String.format("line #%06x, %d points", line.getPaint().getColor() & 0xffffff,
						line.getNumberOfPoints()));
			}
		}
		System.out.println("bottom bar: " + ((TextView) main.findViewById(R.id.tvBottom)).getText());
		PopupWindow popup = field(main, "m_popup");
		if (popup != null && popup.isShowing()) {
			WebView page = (WebView) popup.getContentView().findViewById(R.id.webView1);
			String url = shadowOf(page).getLastLoadedUrl();
			// Fetches the URL the pop-up's web view last loaded, so the printed text is the
			// service's reply rather than a rendered page.
			System.out.println("welcome pop-up showing " + url + ": " + Tool.getUrl(url));
		} else {
			System.out.println("welcome pop-up not showing");
		}
	}
}
