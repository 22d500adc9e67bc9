package com.lorrito.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host the app's jobs run on under Robolectric: the stand-in map service (stubs/mapservice.py) reached
 * through the JVM's proxy setting, Android's own HTTP handler, and the app's AsyncTasks run to their end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected PausedExecutorService m_executor;

	@Before
	public void setUpHost() throws Exception {
		startStandIn();
		m_executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(m_executor);
		MainActivity.MyConfig.clear();
	}

	/** Starts the stand-in once per JVM and points the app's fixed host name at it. */
	static synchronized void startStandIn() throws Exception {
		if (System.getProperty("http.proxyPort") != null) {
			return;
		}
		final Process p = new ProcessBuilder("python3", "stubs/mapservice.py", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port.trim());
		URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
	}

	/** Runs the AsyncTasks and the main looper until both are idle. */
	protected void drain() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (m_executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity as the device does and lets its loads finish. */
	protected MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		drain();
		return main;
	}

	/** A GPS fix, as the device's receiver gives it. */
	protected void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		drain();
	}

	/** The device draws a frame of the map: osmdroid's projection follows the map's moves only then. */
	protected MapView frame(MainActivity main) throws Exception {
		MapView map = field(main, "m_map");
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		return map;
	}

	/** Clicks an action-bar item and lets what it starts finish. */
	protected void click(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		drain();
	}

	/** Opens the activity that the caller started last, with its intent, as the device does. */
	protected <T extends Activity> T open(Activity caller, Class<T> type) {
		Intent intent = shadowOf(caller).peekNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		drain();
		return activity;
	}

	/** Hands the finished activity's result back to the activity that started it for a result. */
	protected void deliver(Activity caller, Activity finished) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		drain();
	}

	/** The uids of the points on the map. */
	protected List<String> points(MainActivity main) throws Exception {
		List<String> uids = new ArrayList<String>();
		ItemizedIconOverlay<?> overlay = field(main, "m_myItemizedIconOverlay");
		for (int i = 0; i < overlay.size(); i++) {
			uids.add(((OverlayItem) overlay.getItem(i)).getUid());
		}
		return uids;
	}

	/** The item of that uid on the map. */
	protected OverlayItem point(MainActivity main, String uid) throws Exception {
		ItemizedIconOverlay<?> overlay = field(main, "m_myItemizedIconOverlay");
		for (int i = 0; i < overlay.size(); i++) {
			if (((OverlayItem) overlay.getItem(i)).getUid().equals(uid)) {
				return (OverlayItem) overlay.getItem(i);
			}
		}
		return null;
	}

	/** The lines on the map: "#rrggbb/number of points". */
	protected List<String> lines(MainActivity main) throws Exception {
		List<String> lines = new ArrayList<String>();
		MapView map = field(main, "m_map");
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof PathOverlay) {
				PathOverlay line = (PathOverlay) overlay;
				lines.add(String.format("#%06x/%d", line.getPaint().getColor() & 0xffffff, line.getNumberOfPoints()));
			}
		}
		return lines;
	}

	/** The URLs the app asked of the map service with that op, in order. */
	protected List<String> asked(String op) {
		List<String> urls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ECG")) {
			if (item.type == android.util.Log.INFO && item.msg.startsWith("http") && item.msg.contains("op=" + op)) {
				urls.add(item.msg);
			}
		}
		return urls;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(target);
	}
}
