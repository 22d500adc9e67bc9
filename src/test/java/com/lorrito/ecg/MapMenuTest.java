/*
 * Robolectric tests of the main map's action-bar items: zooming in and out, and the GPS item
 * before and after GPS positions arrive. Each test launches MainActivity through AppHost and
 * checks the MapView read from its m_map field.
 */
package com.lorrito.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapMenuTest extends AppHost {
	@Test
	public void zoomItemsStepTheZoomWithinTheMapsLimits() throws Exception {
		MainActivity main = launch();
		MapView map = field(main, "m_map");
		click(main, R.id.action_plus);
		// The map starts at zoom 15, so one plus gives 16 and two minuses then give 14. At the
		// maximum zoom, a plus leaves the level unchanged.
		assertEquals(16, map.getZoomLevel());
		click(main, R.id.action_minus);
		click(main, R.id.action_minus);
		assertEquals(14, map.getZoomLevel());
		map.getController().setZoom(map.getMaxZoomLevel());
		click(main, R.id.action_plus);
		assertEquals(map.getMaxZoomLevel(), map.getZoomLevel());
	}

	@Test
	public void gpsItemSaysNoFixYetThenAFixShowsMyLocationAndCentresTheMap() throws Exception {
		MainActivity main = launch();
		MapView map = field(main, "m_map");
		click(main, R.id.action_gps);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No GPS available yet, please retry later", shadowOf(dialog).getMessage());

		fix(51.0500, 3.7200);
		assertEquals("My Location", point(main, "gps").getTitle());
		assertNotNull(point(main, "gps").getDrawable());
		assertEquals(51.0500, map.getMapCenter().getLatitude(), 0.0001);

		// a move of less than 20 m keeps the map where it is, a longer one recentres it
		fix(51.0501, 3.7200);
		// A step of 0.0001 degrees of latitude is about 11 m, under the threshold; the 0.0010 step
		// at the next position is about 111 m.
		assertEquals(51.0501, point(main, "gps").getPoint().getLatitude(), 0.00001);
		assertEquals(51.0500, map.getMapCenter().getLatitude(), 0.0001);
		fix(51.0510, 3.7200);
		assertEquals(51.0510, map.getMapCenter().getLatitude(), 0.0001);

		map.getController().setCenter(new GeoPoint(51.06, 3.70));
		// With the map panned away, the GPS item recentres on the last position and sets zoom 17.
		click(main, R.id.action_gps);
		assertEquals(51.0510, map.getMapCenter().getLatitude(), 0.0001);
		assertEquals(17, map.getZoomLevel());
	}
}
