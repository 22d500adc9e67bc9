/*
 * Robolectric tests of routing: from a tapped point's detail page to RoutingActivity, through
 * computing, drawing and speaking a route, and of a destination with no route. Activities are
 * linked as on the device through AppHost's open and deliver. The page helper reads the HTML that
 * RoutingActivity last loaded into its web view.
 */
package com.lorrito.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class RoutingTest extends AppHost {
	private String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String page(android.app.Activity activity) {
		// Reads what was passed to loadDataWithBaseURL, not URLs loaded with loadUrl.
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tappedPointShowsItsDetailsAndRoutesToHere() throws Exception {
		Locale.setDefault(new Locale("nl", "BE")); // a Ghent rider's phone writes decimal commas
		MainActivity main = launch();
		fix(51.0500, 3.7100);
		MapView map = frame(main);
		Point at = map.getProjection().toPixels(point(main, "my_point:101").getPoint(), null);
		Point origin = map.getProjection().fromMapPixels(0, 0, null); // the screen's corner in map pixels
		Overlay points = field(main, "m_myItemizedIconOverlay");
		// The tap is given in screen pixels: the item's map pixel minus the screen corner, placed
		// 4 pixels above the item's position.
		points.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x - origin.x, at.y - origin.y - 4, 0), map);
		FeatureActivity feature = open(main, FeatureActivity.class);
		String url = shadowOf((WebView) feature.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The selected id is percent-encoded, so the colon in my_point:101 appears as %3A.
		assertTrue(url, url.contains("op=ecg-point-detail&id=my_point%3A101"));
		assertTrue(Tool.getUrl(url).contains("Smooth new cycle lane"));

		click(feature, R.id.action_bike);
		deliver(main, feature);
		RoutingActivity routing = open(main, RoutingActivity.class);
		assertEquals("My Location", text(routing, R.id.textViewFrom));
		// The expected To text uses decimal points although the default locale set at the start
		// writes commas.
		assertEquals("51.056000,3.715000", text(routing, R.id.textViewTo));
	}

	@Test
	public void routeIsCalculatedDrawnAndItsTipsSpokenOnceNearIt() throws Exception {
		MainActivity main = launch();
		fix(51.0500, 3.7100);
		// The bike item opens RoutingActivity with To still at My Location, so Go is refused with
		// msgFromToSame.
		click(main, R.id.action_bike);
		RoutingActivity routing = open(main, RoutingActivity.class);
		assertEquals("My Location", text(routing, R.id.textViewTo));
		routing.findViewById(R.id.textViewGo).performClick();
		assertEquals(routing.getString(R.string.msgFromToSame), ShadowToast.getTextOfLatestToast());

		// To: tap To, then double tap the map
		routing.findViewById(R.id.textViewTo).performClick();
		// Tapping To finishes RoutingActivity, and delivering its result makes the main screen's
		// bottom bar show msgToClick.
		deliver(main, routing);
		assertEquals(main.getString(R.string.msgToClick), text(main, R.id.tvBottom));
		MapView map = frame(main);
		((Overlay) map.getOverlays().get(0)).onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				map.getWidth() / 2 + 40, map.getHeight() / 2 - 60, 0), map);
		// The double tap, 40 pixels right of and 60 above the centre, adds a to: point and opens
		// RoutingActivity again with its coordinates.
		assertTrue(points(main).contains("to:"));
		routing = open(main, RoutingActivity.class);
		assertTrue(text(routing, R.id.textViewTo).matches("51\\.05\\d+,3\\.71\\d+"));
		routing.findViewById(R.id.textViewGo).performClick();
		drain();
		String steps = page(routing);
		assertTrue(steps, steps.startsWith("<table>") && steps.contains("Head north-east for"));

		click(routing, android.R.id.home);
		deliver(main, routing);
		assertTrue(lines(main).toString(), lines(main).toString().matches(".*#00ff00/\\d+.*"));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(text(main, R.id.tvBottom).startsWith("Head north-east for"));

		// The route JSON sits in the page between the qgz_b and qgz_e markers; adding 5 skips the
		// length of qgz_b.
		String route = steps.substring(steps.indexOf("qgz_b") + 5, steps.indexOf("qgz_e"));
		JSONArray coords = new org.json.JSONObject(route).getJSONArray("coords");
		// Two GPS positions on the fourth route coordinate, the second about 3.5 m further east,
		// put the rider on the route. The bottom bar then shows the next tip, and the speech
		// engine has spoken twice.
		fix(coords.getJSONArray(3).getDouble(0), coords.getJSONArray(3).getDouble(1));
		fix(coords.getJSONArray(3).getDouble(0), coords.getJSONArray(3).getDouble(1) + 0.00005);
		assertEquals("Continue north-east", text(main, R.id.tvBottom));
		List<String> spoken = tts.getSpokenTextList();
		assertEquals(2, spoken.size());
		assertEquals("Continue north-east", spoken.get(1));
		// Tapping the bottom bar speaks the current tip once more.
		main.findViewById(R.id.tvBottom).performClick();
		assertEquals(3, tts.getSpokenTextList().size());
	}

	@Test
	public void routingClearsAndReportsAnEndWithoutRoute() throws Exception {
		MainActivity.MyConfig.put("base_url", "http://mapservice.example/map/");
		MainActivity.MyConfig.put("proj_id", "200");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutingActivity.class)
				.putExtra("lat", 51.05).putExtra("lng", 3.71).putExtra("to", "48.85,2.35");
		RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, intent).setup().get();
		routing.findViewById(R.id.textViewGo).performClick();
		drain();
		// Without a route, Go shows msgNoRouting. Clear then resets To and empties the page, and
		// home returns clear and a routing_result without route markers.
		assertEquals(routing.getString(R.string.msgNoRouting), ShadowToast.getTextOfLatestToast());
		routing.findViewById(R.id.textViewClear).performClick();
		assertEquals("My Location", text(routing, R.id.textViewTo));
		assertEquals("", page(routing));
		click(routing, android.R.id.home);
		assertEquals("clear", shadowOf(routing).getResultIntent().getStringExtra("clear"));
		assertFalse(routing.getIntent().getStringExtra("routing_result").contains("qgz_b"));
	}
}
