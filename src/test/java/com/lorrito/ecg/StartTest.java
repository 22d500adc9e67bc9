/*
 * Robolectric tests that launch MainActivity through AppHost helpers and check what start-up
 * shows: map centre and zoom, loaded points, lines and categories, and a welcome popup whose
 * buttons reload or close it. The other two tests check which bounding box the app requests, first
 * after a last-known GPS fix is seeded before launch, then after the map is zoomed and panned, by
 * reading the requests recorded under each op name.
 */
package com.lorrito.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppHost {
	@Test
	public void startShowsTheProjectItsPointsLinesCategoriesAndWelcome() throws Exception {
		MainActivity main = launch();
		MapView map = field(main, "m_map");
		// With no fix set, the map opens on the project's centre at zoom 15, the box the later pan
		// test moves out of.
		assertEquals(51.0543, map.getMapCenter().getLatitude(), 0.001);
		assertEquals(3.7174, map.getMapCenter().getLongitude(), 0.001);
		assertEquals(15, map.getZoomLevel());
		assertTrue(points(main).contains("my_point:101"));
		assertNotNull("icon fetched", point(main, "my_point:101").getDrawable());
		assertTrue(lines(main).toString(), lines(main).contains("#d32f2f/3"));
		assertTrue(main.m_cats.contains("Bike shops"));

		PopupWindow popup = field(main, "m_popup");
		assertTrue(popup.isShowing());
		WebView page = (WebView) popup.getContentView().findViewById(R.id.webView1);
		// The welcome page is tied to project 200; the sponsor button below reloads the same
		// WebView with another op for that project.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("op=ecg-welcome&ss_proj_id=200"));
		popup.getContentView().findViewById(R.id.btn_sponsor).performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("op=ecg-sponsor&ss_proj_id=200"));
		assertTrue(Tool.getUrl(shadowOf(page).getLastLoadedUrl()).contains("Sponsor"));
		popup.getContentView().findViewById(R.id.btn_close).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void startLoadsTheBoxTheMapShowsAroundTheLastFix() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.0385);
		location.setLongitude(3.7415);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix must be seeded before launch, since start reads it to choose the first box.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		MainActivity main = launch();
		// my_point:102 is near the fix, far from the project's centre, and no line is in that box
		assertTrue(asked("ecg-data-fast").get(0), points(main).contains("my_point:102"));
	}

	@Test
	public void movingOutOfTheLoadedBoxLoadsTheNewBoxAndZoomingInsideItAsksNothing() throws Exception {
		MainActivity main = launch();
		MapView map = field(main, "m_map");
		// Clearing the captured log keeps launch-time requests out of the counts below.
		ShadowLog.clear();
		// Zooming from 15 to 16 shrinks the view inside the already loaded box, so no bound
		// request is expected.
		map.getController().setZoom(16);
		drain();
		assertEquals(asked("ecg-data-bound").toString(), 0, asked("ecg-data-bound").size());

		// This centre lies south-east of the start centre 51.0543, 3.7174, outside the box loaded
		// at launch.
		map.getController().setCenter(new GeoPoint(51.0425, 3.7385));
		// the device draws the frame, then the drag goes on and the map reports the next move
		frame(main);
		map.scrollBy(1, 1);
		drain();
		List<String> asked = asked("ecg-data-bound");
		assertEquals(1, asked.size());
		// The new box has to surround the new centre: both longitudes start with 3.73 or 3.74, and
		// both latitudes start with 51.04.
		assertTrue(asked.get(0), asked.get(0).matches(".*min_x=3\\.73\\d+&min_y=51\\.04\\d+&max_x=3\\.74\\d+&max_y=51\\.04\\d+.*"));
		// After the pan, the only line left is the one inside the new box.
		assertEquals("[#1976d2/2]", lines(main).toString());
	}
}
