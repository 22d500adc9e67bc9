/*
 * Shows a project map with point markers and coloured lines fetched from a server, tracks the GPS
 * position, and speaks turn tips along a bike route that the routing screen returns. onCreate
 * fills the static MyConfig with the project id, base URL and stored email, builds the overlays,
 * and once the map is laid out starts ReadTask downloads. Each ReadTask fetches text in the
 * background, and onPostExecute passes it, looked up by name through reflection, to a handler such
 * as loadProject or loadLineAndMyPoint, which changes the map on the UI thread. Scrolling and
 * zooming refetch the visible box. Other screens are opened with startActivityForResult, and their
 * answers come back through onActivityResult, which updates the route fields, markers and category
 * filter, while each location fix goes through updateLoc and then changeInstruction.
 */
package com.lorrito.ecg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import microsoft.mappoint.TileSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Request codes that let onActivityResult tell which screen answered; the settings screen uses
	 * R.id.action_settings as its code instead, so each code here must differ from the others and
	 * from that id.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int REQUEST_ADD_PHOTO = 2;
	static final int REQUEST_ROUTING = 3;
	static final int REQUEST_SELECT_PHOTO = 4;
	static final int REQUEST_SHOW_POINT = 5;
	
	/**
	 * Number of showLoading calls not yet matched by hideLoading; the progress bar stays visible
	 * until this drops to zero or below.
	 */
	int m_show_loading_counter = 0;
	private MapView m_map;
	/**
	 * Latest GPS fix, null until the first one arrives; actionBike, actionCamera and actionGps
	 * check it, and the photo result reads it.
	 */
	private GeoPoint m_gps;
	/**
	 * Position the map was last recentered on; updateLoc measures each new fix against it.
	 */
	private GeoPoint m_LastLocation;
	/**
	 * Category list as JSON array text from loadCategory, handed to the settings and user screens;
	 * it is "" if parsing failed.
	 */
	String m_cats;
	private String m_selectedCatId = "";
	/**
	 * Pick mode set by the routing screen: "fromClick" makes the next double tap set the start,
	 * and "toClick" or "" makes it set the destination.
	 */
	private String m_bike_op = "";
	/**
	 * Route ends as "lat,lng" text with six decimals each, e.g. "45.100000,7.600000", passed back
	 * to the routing screen.
	 */
	private String m_from = "";
	private String m_to = "";
	/**
	 * Text returned by the routing screen; the route JSON lies between the markers qgz_b and
	 * qgz_e.
	 */
	private String m_routing_result = "";
	/**
	 * Tips already spoken, used as a set so each tip is spoken once per route; clearFromTo
	 * replaces it with an empty map.
	 */
	private HashMap<String, String> m_speaked = new HashMap<String, String>();
	private TextToSpeech m_tts;

	/**
	 * Shared settings read by every URL builder: proj_id, base_url and, once known, email; sent
	 * whole to other screens as the "config" extra.
	 */
	public static HashMap<String, String> MyConfig = new HashMap<String, String>();
	/**
	 * Every field of the project record from loadProject, each value stored as text.
	 */
	public static HashMap<String, String> s_project = new HashMap<String, String>();

	LocationManager locationManager;
	String mCurrentPhotoPath;
	PathOverlay m_myPath;
	MyItemizedIconOverlay m_myItemizedIconOverlay;
	ScaleBarOverlay myScaleBarOverlay;
	static int DEBUG = 0;
	private PopupWindow m_popup;
	/**
	 * Box of the last bound request; boundaryChanged skips new requests while both view corners
	 * stay inside it.
	 */
	private BoundingBoxE6 m_old_boundary = null;
	/**
	 * "1" when the server marked its last bound answer as sampled, which makes the next scroll or
	 * zoom refetch even inside the old box.
	 */
	private String m_sampled = "0";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chooses the server and project for the whole activity; every request built later reads
		// these two keys.
		if (DEBUG==1){
			MyConfig.put("proj_id", "88");
			MyConfig.put("base_url", "http://devhost.example/test/3/htm/");
		}else{
			MyConfig.put("proj_id", "200");
			MyConfig.put("base_url", "http://mapservice.example/map/");
		}
		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_tts = new TextToSpeech(this, this);
		m_tts.setLanguage(Locale.US);

		SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String email = prefs.getString("email", "");
		// Quotes are stripped from the stored email, and an empty value leaves the "email" key
		// unset, which actionCamera treats as having no account.
		email = email.replace("\"", "");
		if (!email.equals("")) {
			MyConfig.put("email", email);
		}
		setContentView(R.layout.activity_main);
		// Raises the loading counter; handlers such as loadLineAndMyPoint and the welcome page's
		// finished load lower it again.
		showLoading();
		m_map = (MapView) findViewById(R.id.map);
		m_map.setTileSource(TileSourceFactory.MAPQUESTOSM);
		m_map.setBuiltInZoomControls(false);
		m_map.setMultiTouchControls(true);

		m_map.getController().setZoom(16);
		// The overlay list is cleared first so only the overlays added here exist; the dummy
		// overlay draws nothing and is there to catch double taps that pick route ends.
		DummyOverlay dumOverlay = new DummyOverlay(this);
		List<Overlay> listOfOverlays = m_map.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(dumOverlay);

		ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
		DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(this);
		ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}

			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				Log.d("ECG", "index=" + index + ", item.uid=" + item.getUid());
				// A uid such as "my_point:7" splits into two parts and opens the feature screen;
				// "gps" gives one part, and so does "from:", because split drops the trailing
				// empty string, so those markers open nothing.
				String[] pointid = item.getUid().split(":");
				if (pointid.length >= 2) {
					Intent intent = new Intent(MainActivity.this, FeatureActivity.class);
					intent.putExtra("config", MyConfig);
					intent.putExtra("selectedId", item.getUid());
					GeoPoint pt = item.getPoint();
					intent.putExtra("lat", pt.getLatitude());
					intent.putExtra("lng", pt.getLongitude());
					startActivityForResult(intent, REQUEST_SHOW_POINT);
				}
				// Returning false reports the tap as not consumed.
				return false;
			}
		};
		// Must exist before the updateLoc call below, which moves and adds the GPS item on this
		// overlay.
		m_myItemizedIconOverlay = new MyItemizedIconOverlay(overlayItemArray, pOnItemGestureListener,
				defaultResourceProxyImpl);
		m_myItemizedIconOverlay.setEnabled(true);
		m_map.getOverlays().add(m_myItemizedIconOverlay);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// The last known GPS fix shows a position at once, before the updates requested in
		// onResume arrive.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			updateLoc(location);
			m_map.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}

		// Uses the local value, which is "" when no email was stored, so the query still gets an
		// email parameter.
		final String encoded_email = Uri.encode(email);
		// the map has its size only once it is laid out: ask for the box it shows then, from the map
		// itself, as its projection keeps the size it had at its last draw or zoom
		m_map.post(new Runnable() {
			public void run() {
				BoundingBoxE6 box = m_map.getBoundingBox();
				GeoPoint topLeftGpt = new GeoPoint(box.getLatNorthE6(), box.getLonWestE6());
				GeoPoint bottomRightGpt = new GeoPoint(box.getLatSouthE6(), box.getLonEastE6());
				Log.i("ECG", "map.w="+m_map.getWidth()+",map.h="+m_map.getHeight());

				String base_url = MyConfig.get("base_url");
				String proj_id = MyConfig.get("proj_id");
				// Four requests start here: the project record, the points and lines in the box,
				// the categories, and the welcome page; each handler runs when its own download
				// finishes, in no fixed order.
				new ReadTask().execute(String.format(Locale.US,
						"%sadmin/index.php?" + "op=ajax&act=auto_ecg_load_project&_nl=1&id=%s" + "&email=%s", base_url,
						proj_id, encoded_email), "loadProject");
				// The box is sent as min_x = west longitude, min_y = south latitude, max_x = east
				// longitude, max_y = north latitude, e.g. a view from 7.60 to 7.70 east and 45.00
				// to 45.10 north gives
				// min_x=7.600000&min_y=45.000000&max_x=7.700000&max_y=45.100000.
				new ReadTask().execute(String.format(Locale.US,
						"%sajax.php?" + "op=ecg-data-fast&other=1&" + "min_x=%f&min_y=%f&" + "max_x=%f&max_y=%f"
								+ "&ss_proj_id=%s&email=%s", base_url, topLeftGpt.getLongitude(), bottomRightGpt.getLatitude(), bottomRightGpt
								.getLongitude(), topLeftGpt.getLatitude(), proj_id, encoded_email), "loadLineAndMyPoint");

				// The extra base_url argument reaches loadCategory as the third entry of its
				// result list.
				new ReadTask().execute(String.format(Locale.US, "%sajax.php?" + "op=ecg-data-category&other=1&"
						+ "min_x=%f&min_y=%f&" + "max_x=%f&max_y=%f" + "&ss_proj_id=%s&email=%s", base_url, topLeftGpt
						.getLongitude(), bottomRightGpt.getLatitude(), bottomRightGpt.getLongitude(), topLeftGpt.getLatitude(),
						proj_id, encoded_email), "loadCategory", base_url);
				// An empty URL makes doInBackground fetch nothing, so loadWelcome runs with "" and
				// loads its own page in a WebView.
				new ReadTask().execute("", "loadWelcome");
			}
		});
		// Every scroll and zoom asks boundaryChanged whether the view has left the box already
		// fetched.
		m_map.setMapListener(new MapListener() {
			public boolean onScroll(ScrollEvent event) { boundaryChanged(); return true; }
			public boolean onZoom(ZoomEvent event) { boundaryChanged(); return true; }
		});
	}

	/**
	 * Each call must be matched by one hideLoading, or the progress bar stays on.
	 */
	public void showLoading() {
		m_show_loading_counter++;
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
	}

	/**
	 * The bar is hidden only when every pending showLoading has been matched; a count below zero
	 * also hides it.
	 */
	public void hideLoading() {
		m_show_loading_counter--;
		if (m_show_loading_counter <= 0) {
			((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fetches points and lines for the visible area after a scroll or zoom, unless the area is
	 * already covered by the last request.
	 */
	private void boundaryChanged() {
		MapView.Projection proj = m_map.getProjection();
		// Screen pixel (0,0) is the north-west corner and (width,height) the south-east one.
		GeoPoint topLeftGpt = (GeoPoint) proj.fromPixels(0, 0);
		GeoPoint bottomRightGpt = (GeoPoint) proj.fromPixels(m_map.getWidth(), m_map.getHeight());
		// the box asked below: the map's getBoundingBox() rounds its corners apart from the projection's
		BoundingBoxE6 bound = new BoundingBoxE6(topLeftGpt.getLatitudeE6(), bottomRightGpt.getLongitudeE6(),
				bottomRightGpt.getLatitudeE6(), topLeftGpt.getLongitudeE6());
		// Example: last box north 45.10, south 45.00, west 7.60, east 7.70; a small scroll to
		// corners 45.09,7.61 and 45.01,7.69 stays inside and sends nothing, unless the last answer
		// was sampled.
		if (m_old_boundary != null && contains(m_old_boundary, topLeftGpt)
				&& contains(m_old_boundary, bottomRightGpt) && !m_sampled.equals("1")) {
			return;
		}
		// Saved before the request so later scrolls inside this box are skipped while it is still
		// loading.
		m_old_boundary = bound;
		Log.i("ECG", "map.w="+m_map.getWidth()+",map.h="+m_map.getHeight());
		String base_url = MyConfig.get("base_url");
		String proj_id = MyConfig.get("proj_id");
		String email = Uri.encode(MyConfig.get("email"));
		// Matched by hideLoading at the end of loadLineAndMyPoint_boundary.
		showLoading();
		new ReadTask().execute(String.format(Locale.US, "%sajax.php?op=ecg-data-bound&other=1&min_x=%f&min_y=%f&max_x=%f&max_y=%f&ss_proj_id=%s&email=%s", base_url, topLeftGpt.getLongitude(), bottomRightGpt.getLatitude(), bottomRightGpt.getLongitude(), topLeftGpt.getLatitude(), proj_id, email), "loadLineAndMyPoint_boundary");
	}

	/**
	 * Edges count as inside: a point exactly on the north or east edge passes, compared in integer
	 * micro-degrees.
	 */
	public boolean contains(BoundingBoxE6 bound, IGeoPoint pGeoPoint) {
	    final int aLatitudeE6 = pGeoPoint.getLatitudeE6();
	    final int aLongitudeE6 = pGeoPoint.getLongitudeE6();

	    return (aLatitudeE6 <= bound.getLatNorthE6()
	            && aLatitudeE6 >= bound.getLatSouthE6()
	            && aLongitudeE6 <= bound.getLonEastE6() && aLongitudeE6 >= bound
	            .getLonWestE6());
	}

	/**
	 * Each handled item returns true; other ids go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_settings:
			actionSettings();
			return true;
		case R.id.action_camera:
			actionCamera();
			return true;
		case R.id.action_plus:
			actionPlus();
			return true;
		case R.id.action_gps:
			actionGps();
			return true;
		case R.id.action_minus:
			actionMinus();
			return true;
		case R.id.action_bike:
			actionBike();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the routing screen with the current fix, the chosen ends and the previous routing
	 * result; its answer comes back as REQUEST_ROUTING. The showLoading and hideLoading pair
	 * leaves the counter where it was.
	 */
	private void actionBike() {
		if (m_gps == null) {
			showMessage("ECG", "No GPS available yet, please retry later");
		} else {
			showLoading();
			Intent intent = new Intent(this, RoutingActivity.class);
			intent.putExtra("config", MyConfig);
			intent.putExtra("lat", m_gps.getLatitude());
			intent.putExtra("lng", m_gps.getLongitude());
			intent.putExtra("from", m_from);
			intent.putExtra("to", m_to);
			intent.putExtra("routing_result", m_routing_result);

			startActivityForResult(intent, REQUEST_ROUTING);
			hideLoading();
		}
	}

	/**
	 * The zoom is set to 17 even without a fix; the map is centered only when one exists.
	 */
	private void actionGps() {
		m_map.getController().setZoom(17);
		if (m_gps != null) {
			m_map.getController().setCenter(m_gps);
		} else {
			showMessage("ECG", "No GPS available yet, please retry later");
		}
		m_map.invalidate();
	}

	private void actionPlus() {
		zoom(+1);
	}

	/**
	 * Clamps to the map's zoom range: at maximum 18 and current 18, +1 gives 19, which is cut back
	 * to 18.
	 */
	private void zoom(int inc){
		int max = m_map.getMaxZoomLevel();
		int min = m_map.getMinZoomLevel();
		int z = m_map.getZoomLevel();
		z+=inc;
		if (z<min) z=min;
		if (z>max) z=max;
		m_map.getController().setZoom(z);
	}

	private void actionMinus() {
		zoom(-1);
	}

	/**
	 * The chosen category id is passed so the settings screen can show it; the answer is read in
	 * onActivityResult under R.id.action_settings.
	 */
	private void actionSettings() {
		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("cats", m_cats);
		intent.putExtra("config", MyConfig);
		intent.putExtra("selectedId", m_selectedCatId);
		startActivityForResult(intent, R.id.action_settings);
	}

	/**
	 * Downloads text off the UI thread and hands it to a handler method of this class; params are
	 * the URL, the handler name, and optional extra strings passed on to that handler.
	 */
	private class ReadTask extends AsyncTask<String, Integer, ArrayList<String>> {
		private Date m_start;

		@SuppressLint("SetJavaScriptEnabled")
		protected void loadWelcome(String result) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View pop = inflater.inflate(R.layout.welcome, null, false);
			pop.setBackgroundColor(Color.WHITE);
			final WebView webview = (WebView) pop.findViewById(R.id.webView1);
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webview.setWebViewClient(new WebViewClient() {
		        @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		            super.onPageStarted(view, url, favicon);
		        }
		        @Override
		        public void onPageFinished(WebView webView, String url) {
		        	// Matches the showLoading made when a page load starts, either from onCreate
		        	// or from a tab click below.
		        	hideLoading();
		        }
		    });
		    webview.setWebChromeClient(new WebChromeClient());

		    // Hardware acceleration is set on the whole window, not just the WebView.
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);		    
			String url = String.format(Locale.US,"%sajax.php?op=ecg-welcome&ss_proj_id=%s", MyConfig.get("base_url"), MyConfig.get("proj_id"));
			webview.loadUrl(url);
			Button button;
			button = (Button) pop.findViewById(R.id.btn_close);
			button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v)
	            {
	            	m_popup.dismiss();
	            }
	        });
			// Each tab button's tag is used as the op of the page it loads, and siblings whose tag
			// starts with "ecg" are treated as tabs.
			int[] list={R.id.btn_welcome, R.id.btn_instruction, R.id.btn_sponsor};
			for(int i=0;i<list.length;i++){
				button = (Button) pop.findViewById(list[i]);
				button.setBackgroundColor(Color.WHITE);
				button.setTextColor(Color.BLUE);
				button.setOnClickListener(new View.OnClickListener() {
		            public void onClick(final View v)
		            {
						// Matched by hideLoading in onPageFinished once the tab's page has loaded.
						showLoading();
		            	View parent = (View)v.getParent();
		            	// Resets every tab in the same parent to unselected colours before the
		            	// tapped one is highlighted.
		            	for(int i=0; i<((ViewGroup)parent).getChildCount(); i++){
		            		View nextChild = ((ViewGroup)parent).getChildAt(i);
		            		Object obj = nextChild.getTag();
		            		if (obj!=null && obj.toString().startsWith("ecg")){
				            	nextChild.setBackgroundColor(Color.WHITE);
				            	((Button)nextChild).setTextColor(Color.BLUE);
		            		}
		            	}
		            	// E.g. a tag "ecg-welcome" loads base_url +
		            	// "ajax.php?op=ecg-welcome&ss_proj_id=" + proj_id.
		            	String url = String.format(Locale.US,"%sajax.php?op=%s&ss_proj_id=%s", MyConfig.get("base_url"), v.getTag().toString(), MyConfig.get("proj_id"));
						Log.d("ECG", url);
		        		webview.loadUrl(url);
		            	v.setBackgroundColor(Color.BLUE);
		            	((Button)v).setTextColor(Color.WHITE);
		            }
		        });
			}
        	// The welcome tab starts highlighted because its page is the one loaded first.
        	button = (Button) pop.findViewById(R.id.btn_welcome);
        	button.setBackgroundColor(Color.BLUE);
        	button.setTextColor(Color.WHITE);

			// Popup size comes from the content view: a 1080 by 1700 view with a 30 px margin
			// gives a 1020 by 1640 popup.
			View v = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
			int top = v.getTop();
			int width = v.getWidth();
			int left = v.getLeft();
			int height = v.getHeight();
			int margin = 30;
			m_popup = new PopupWindow(pop, width - margin*2, height - margin*2, true);
			m_popup.showAtLocation(getWindow().getDecorView(),Gravity.NO_GRAVITY,margin, margin);
			// update moves the popup down by the content view's top so it starts below the status
			// bar area.
			m_popup.update(margin, top + margin, width - margin*2, height-margin*2);			
			return;
		}
	    
	    /**
	     * Returns 0 when the platform has no status_bar_height dimension.
	     */
	    public int getStatusBarHeight() { 
	        int result = 0;
	        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = getResources().getDimensionPixelSize(resourceId);
	        } 
	        return result;
	    }
		
		/**
		 * Reached with the full result list because its signature takes an ArrayList; m_cats is
		 * reset first so a failed parse leaves "" rather than older data.
		 */
		public void loadCategory(String result, ArrayList<String> AllResult) {
			m_cats = "";
			try {
				JSONObject jsonResult = new JSONObject(result);
				m_cats = jsonResult.getJSONArray("data").toString();
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}

			return;
		}

		/**
		 * Copies every field of the project JSON into s_project, then centers and zooms the map
		 * from its lat, lng and zoom fields.
		 */
		public void loadProject(String result) {
			try {
				JSONObject json = new JSONObject(result);
				Iterator<?> iter = json.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = json.getString(key);
					s_project.put(key, value);
				}
				double lat = Double.parseDouble(s_project.get("lat"));
				double lng = Double.parseDouble(s_project.get("lng"));
				int zoom = Integer.parseInt(s_project.get("zoom"));
				m_map.getController().setCenter(new GeoPoint(lat, lng));
				m_map.getController().setZoom(zoom);
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
		}

		/**
		 * Parses a plain-text feed: points before a CR, separated by ';', then lines as width,
		 * colour and lat,lng pairs. After the CR the next character is skipped, and field numbers
		 * drive parsing: fields 0 and 1 create the path, and each even-numbered separator after
		 * them completes a point from the lat and lng buffers.
		 */
		public void loadLineAndMyPoint_loop(String result) {
			Log.d("ecg", "Start parse json");
			Date start = new Date();
			try {
				StringBuilder[] sb = new StringBuilder[4];
				for (int k = 0; k < 4; k++)
					sb[k] = new StringBuilder();
				int len = result.length();
				boolean isLine = false;
				int fd_num = 0;
				PathOverlay myPath = null;
				OverlayItem newMyLocationItem;
				for (int i = -1; ++i < len;) {
					char ch = result.charAt(i);
					if (ch == 0xd) {
						isLine = true;
						i++;
						continue;
					} else if (isLine) {
						float width;
						int color;
						String style;
						double lat;
						double lng;
						if (ch == ';') {
							fd_num++;
							// For "3,#FF0000,45.1,7.6,45.2,7.7;" the ';' raises the field count to
							// 6, so the last pair 45.2,7.7 is added before the path goes on the
							// map.
							if (fd_num > 2 && fd_num % 2 == 0) {
								lat = Double.parseDouble(sb[2].toString());
								lng = Double.parseDouble(sb[3].toString());
								myPath.addPoint(new GeoPoint(lat, lng));
							}
							m_map.getOverlays().add(myPath);
							fd_num = 0;
							for (int k = 0; k < 4; k++)
								sb[k] = new StringBuilder();
						} else if (ch == ',') {
							fd_num++;
							if (fd_num == 2) {
								width = Float.parseFloat(sb[0].toString());
								style = sb[1].toString();
								color = Color.parseColor(style);
								myPath = new PathOverlay(color, width, new DefaultResourceProxyImpl(MainActivity.this));
							} else if (fd_num > 2 && fd_num % 2 == 0) {
								lat = Double.parseDouble(sb[2].toString());
								lng = Double.parseDouble(sb[3].toString());
								myPath.addPoint(new GeoPoint(lat, lng));
								sb[2] = new StringBuilder();
								sb[3] = new StringBuilder();
							}
						} else {
							if (fd_num > 1) {
								if (fd_num % 2 == 0) {
									sb[2].append(ch);
								} else {
									sb[3].append(ch);
								}
							} else {
								sb[fd_num].append(ch);
							}
						}
					} else if (ch == ';') {
						String id = sb[0].toString();
						double lat = Double.parseDouble(sb[1].toString());
						double lng = Double.parseDouble(sb[2].toString());
						String style = sb[3].toString();
						GeoPoint locGeoPoint = new GeoPoint(lat, lng);
						newMyLocationItem = new OverlayItem("my_point:" + id, "My Point", "My Point", locGeoPoint);
						String iconUrl = String.format(Locale.US, "%s%s", MyConfig.get("base_url"), style);
						new ReadIcon().execute("loadMarkerIcon", iconUrl, newMyLocationItem, getResources(), m_map);
						m_myItemizedIconOverlay.changeOrAddItem(newMyLocationItem);
						fd_num = 0;
						for (int k = 0; k < 4; k++)
							sb[k] = new StringBuilder();
					} else if (ch == ',') {
						sb[fd_num].append(ch);
						fd_num++;
					} else {
						sb[fd_num].append(ch);
					}
				}
				// Text that ends without a ';' still gets its last pair and path added here.
				if (sb[3].length() > 0 && isLine) {
					double lat = Double.parseDouble(sb[2].toString());
					double lng = Double.parseDouble(sb[3].toString());
					myPath.addPoint(new GeoPoint(lat, lng));
					m_map.getOverlays().add(myPath);
				}
			} catch (Exception e) {
				Log.e("ECG", "parse data error: " + e.toString());
			}

			Date end = new Date();
			Log.d("ECG", String.format("End parse json: %f", (double) (end.getTime() - start.getTime()) / 1000.0));
			m_map.invalidate();
			hideLoading();
		}
		
		/**
		 * Reads the fast feed: points "id,lat,lng,style" separated by ';', one CRLF, then lines
		 * "width,colour,lat,lng,lat,lng..." separated by ';'. E.g.
		 * "7,45.1,7.6,icons/a.png\r\n3,#FF0000,45.1,7.6,45.2,7.7" gives one marker and one
		 * two-point red line; only the first CRLF splits.
		 */
		public void loadLineAndMyPoint(String result) {
			Log.d("ecg", "Start parse json");
			Date start = new Date();
			String[] points_lines = result.split("\\r\\n", 2);
			
			// Text without a CRLF is only logged.
			if (points_lines.length!=2){
				Log.e("ECG", "ecg-data-fast return wrong data");
			}else{
				String[] points;
				Pattern patternComma = Pattern.compile("\\,");
				points = points_lines[0].split("\\;");
				for(int i=0; i< points.length;i++){
					String[] parts = patternComma.split(points[i]);
					// Points need exactly four fields; others are skipped.
					if (parts.length != 4){
						continue;
					}
					String id = parts[0];
					double lat = Double.parseDouble(parts[1]);
					double lng = Double.parseDouble(parts[2]);
					String style = parts[3];
					GeoPoint locGeoPoint = new GeoPoint(lat, lng);
					// The "my_point:" uid lets changeOrAddItem replace the same point on later
					// loads instead of adding a copy.
					OverlayItem newMyLocationItem = new OverlayItem("my_point:" + id, "My Point", "My Point", locGeoPoint);
					String iconUrl = String.format(Locale.US, "%s%s", MyConfig.get("base_url"), style);
					new ReadIcon().execute("loadMarkerIcon", iconUrl, newMyLocationItem, getResources(), m_map);
					m_myItemizedIconOverlay.changeOrAddItem(newMyLocationItem);
				}
				String[] lines;
				lines = points_lines[1].split("\\;");
				for(int i=0; i< lines.length; i++){
					String[] parts = patternComma.split(lines[i]);
					// Needs at least a width, a colour and one lat,lng pair.
					if (parts.length<4){
						continue;
					}
					float width = Float.parseFloat(parts[0]);
					int color = Color.parseColor(parts[1]);
					PathOverlay myPath = new PathOverlay(color, width, new DefaultResourceProxyImpl(MainActivity.this));
					for(int j=2;j<parts.length;j+=2){
						double lat = Double.parseDouble(parts[j]);
						double lng = Double.parseDouble(parts[j+1]);
						myPath.addPoint(new GeoPoint(lat, lng));
					}
					m_map.getOverlays().add(myPath);
				}
				Date end = new Date();
				Log.d("ECG", String.format("End parse json: %f", (double) (end.getTime() - start.getTime()) / 1000.0));
				m_map.invalidate();
				hideLoading();
			}
		}

		/**
		 * Reads JSON with "sampled", "points" [{id,lat,lng,style}] and "lines"
		 * [{style,width,coords:[[lat,lng],...]}]; a parse error is logged and leaves the loading
		 * counter raised.
		 */
		public void loadLineAndMyPoint_boundary(String result) {
			try {
				Log.d("ecg", "Start parse json - loadLineAndMyPoint_boundary");
				Date start = new Date();
				JSONObject jObj = new JSONObject(result);
				String sampled = "0";
				// A missing "sampled" field counts as "0".
				try{ sampled = jObj.getString("sampled"); }catch (JSONException e1){ sampled = "0"; }
				m_sampled = sampled;
				Log.i("ECG", "sampled:" + sampled);

				JSONArray points = jObj.getJSONArray("points");
				for (int i = 0; i < points.length(); i++) {
					JSONObject point = points.getJSONObject(i);
					GeoPoint locGeoPoint = new GeoPoint(point.getDouble("lat"), point.getDouble("lng"));
					OverlayItem newMyLocationItem = new OverlayItem("my_point:" + point.getString("id"), "My Point", "My Point", locGeoPoint);
					String iconUrl = String.format(Locale.US, "%s%s", MyConfig.get("base_url"), point.getString("style"));
					new ReadIcon().execute("loadMarkerIcon", iconUrl, newMyLocationItem, getResources(), m_map);
					m_myItemizedIconOverlay.changeOrAddItem(newMyLocationItem);
				}

				// Lines from the previous box are removed before new ones are added; points are
				// not cleared but replaced by uid.
				clearLines();
				JSONArray lines = jObj.getJSONArray("lines");
				for (int i = 0; i < lines.length(); i++) {
					JSONObject line = lines.getJSONObject(i);
					int color = Color.parseColor(line.getString("style"));
					float width = Float.parseFloat(line.getString("width"));
					PathOverlay myPath = new PathOverlay(color, width, new DefaultResourceProxyImpl(MainActivity.this));

					JSONArray coords = line.getJSONArray("coords");
					for (int j = 0; j < coords.length(); j++) {
						JSONArray coord = coords.getJSONArray(j);
						double lat = coord.getDouble(0);
						double lng = coord.getDouble(1);
						myPath.addPoint(new GeoPoint(lat, lng));
					}
					m_map.getOverlays().add(myPath);
				}

				Date end = new Date();
				Log.d("ECG", String.format("End parse json: %fs - loadLineAndMyPoint_boundary", (double) (end.getTime() - start.getTime()) / 1000.0));
				m_map.invalidate();
				hideLoading();
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
		}

		/**
		 * Runs on the UI thread and picks the handler by name: first with (String, ArrayList)
		 * signature, then with (String). E.g. "loadCategory" matches the first and gets the whole
		 * list, while "loadProject" matches only the second. Exceptions thrown inside a handler
		 * arrive as InvocationTargetException and are only logged.
		 */
		@Override
		protected void onPostExecute(ArrayList<String> AllResult) {
			String result = AllResult.get(0);
			String type = "";
			if (AllResult.size() > 1) {
				type = AllResult.get(1);
			}
			if (result.startsWith("Exception:")) {
			}

			// dispatch by name to a handler method of this task
			Method m;
			try {
				m = getClass().getDeclaredMethod(type, String.class, ArrayList.class);

			} catch (NoSuchMethodException e) {
				m = null;
			}
			if (m != null) {
				try {
					m.invoke(this, result, AllResult);
				} catch (IllegalAccessException e) {
					Log.e("ECG", "Read task invoke error " + e.toString());
				} catch (IllegalArgumentException e) {
					Log.e("ECG", "Read task invoke error " + e.toString());
				} catch (InvocationTargetException e) {
					Log.e("ECG", "Read task invoke error " + e.toString());
				}
				return;
			}

			try {
				m = getClass().getDeclaredMethod(type, String.class);
			} catch (NoSuchMethodException e) {
				m = null;
			}
			if (m != null) {
				try {
					m.invoke(this, result);
				} catch (IllegalAccessException e) {
					Log.e("ECG", "Read task invoke error " + e.toString());
				} catch (IllegalArgumentException e) {
					Log.e("ECG", "Read task invoke error " + e.toString());
				} catch (InvocationTargetException e) {
					Log.e("ECG", "Read task invoke error " + e.toString());
				}
			}
			// Reached only when no handler of either signature has that name.
			if (m == null) {
				Log.e("ECG", "Read task invoke unknow method " + type);
			}
		}

		private void clearFeature() {
			List<Overlay> listOfOverlays = m_map.getOverlays();
			for (int i = 0; i < listOfOverlays.size(); i++) {

			}
		}

		/**
		 * Replaces the markers of the previously chosen category, all with uids starting "point:",
		 * by the points of the new one.
		 */
		public void loadFeature(String result) {
			m_myItemizedIconOverlay.clearOverlay("point:");
	        m_map.invalidate();

			Log.i("ECG", result);
			try {
				JSONObject data = new JSONObject(result);
				JSONArray points = data.getJSONArray("data");
				for (int i = 0; i < points.length(); i++) {
					JSONObject point = points.getJSONObject(i);
					String desc = point.getString("description");
					String myId = "point:" + point.getString("id");
					// Feature icons are served under admin/icons/, unlike the style paths of
					// project points.
					String iconUrl = String.format(Locale.US, "%sadmin/icons/%s", MyConfig.get("base_url"), point.getString("icon"));
					addPoint(point.getDouble("lat"), point.getDouble("lng"), myId, "url", iconUrl, "Point", desc);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void loadIcon(String result) {
			Log.i("ECG", result);
		}

		/**
		 * Does network I/O on the calling thread, so on Android it must not be called from the
		 * main thread.
		 */
		public Drawable drawableFromUrl(String url) throws IOException {
			Bitmap x;

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			InputStream input = connection.getInputStream();

			x = BitmapFactory.decodeStream(input);
			return new BitmapDrawable(getResources(), x);
		}

		/**
		 * Returns [text, handler name, extras...]; the text is "" when no fetch was made.
		 */
		@Override
		protected ArrayList<String> doInBackground(String... params) {

			String type = "";
			if (params.length > 1) {
				type = params[1];
			}

			String url = params[0];
			String result = "";
			// Only http and https URLs are fetched, so an empty URL as used for loadWelcome yields
			// "".
			if (url.startsWith("http://") || url.startsWith("https://")) {
				result = Tool.getUrl(url);
			}

			ArrayList<String> list = new ArrayList<String>();
			list.add(result);
			list.add(type);
			if (params.length > 2) {
				for (int i = 0; i < params.length - 2; i++) {
					list.add(params[i + 2]);
				}
			}

			return list;
		}
	}

	void createExternalStoragePrivateFile() {
		// Create a path where we will place our private file on external
		// storage.
		File file = new File(getExternalFilesDir(null), "DemoFile.jpg");

		try {
			// Very simple code to copy a picture from the application's
			// resource into the external file. Note that this code does
			// no error checking, and assumes the picture is small (does not
			// try to copy it in chunks).
			InputStream is = getResources().openRawResource(R.drawable.bike32);
			// The file name is fixed, so each call overwrites the previous copy.
			OutputStream os = new FileOutputStream(file);
			byte[] data = new byte[is.available()];
			is.read(data);
			os.write(data);
			is.close();
			os.close();
		} catch (IOException e) {
			Log.w("ExternalStorage", "Error writing file: " + file);
		}
	}

	void deleteExternalStoragePrivateFile() {
		// Get path for the file on external storage.
		File file = new File(getExternalFilesDir(null), "DemoFile.jpg");
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * createTempFile adds a unique part between prefix and suffix, so each photo gets its own
	 * file, e.g. gps_photo123456.jpg.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "gps_photo";

		File storageDir = getExternalFilesDir(null);
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);
		// Kept with a "file:" prefix and read in onActivityResult after the camera returns, then
		// passed on to the photo screen.
		mCurrentPhotoPath = "file:" + image.getAbsolutePath();
		return image;
	}

	/**
	 * Requires an account email containing "@" and a GPS fix, since the photo result is tagged
	 * with m_gps.
	 */
	private void actionCamera() {
		String email = MyConfig.get("email");
		if (email == null || !email.contains("@")) {
			showMessage("Info", "Please create an account first: Setting -> Create Account");
		} else if (m_gps == null) {
			showMessage("ECG", "No GPS available yet, please retry later");
		} else {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					showMessage("ECG", ex.getMessage());
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					// The camera app writes the full picture to this file instead of returning it
					// in the result intent.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				}
			}
		}
	}

	/**
	 * Adds or replaces a marker by id; iconType "url" hands the item and URL to ReadIcon, "id"
	 * sets a drawable resource at once, and any other type keeps the default marker.
	 */
	private void addPoint(double lat, double lng, String id, String iconType, Object icon, String title, String desc) {
		GeoPoint locGeoPoint = new GeoPoint(lat, lng);
		OverlayItem newMyLocationItem = new OverlayItem(id, title, desc, locGeoPoint);
		if (iconType == "url") {
			String iconUrl = (String) icon;
			new ReadIcon().execute("loadMarkerIcon", iconUrl, newMyLocationItem, getResources(), m_map);
		}
		if (iconType == "id") {
			int iconId = (Integer) icon;
			newMyLocationItem.setMarker(getResources().getDrawable(iconId));
		}
		m_myItemizedIconOverlay.changeOrAddItem(newMyLocationItem);
		m_map.invalidate();
		
	}
	
	
	/**
	 * Same as the full form with a URL icon and empty title and description.
	 */
	private void addPoint(double lat, double lng, String id, String url){
		addPoint(lat,lng, id, "url", url,"","");
	}

	/**
	 * Draws nothing; it exists only to turn double taps on the map into route start or end points.
	 */
	public class DummyOverlay extends Overlay {
		public DummyOverlay(Context ctx) {
			super(ctx);
		}

		@Override
		protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
			return;
		}

		/**
		 * Converts the tap's screen pixel to a coordinate and, depending on m_bike_op, marks it as
		 * the route start or end, then reopens the routing screen.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e, MapView mapView) {
			boolean ret = false;
			float x = e.getX();
			float y = e.getY();
			String latlng;

			MapView.Projection proj = m_map.getProjection();
			GeoPoint locGeoPoint = (GeoPoint) proj.fromPixels(x, y);
			double lat = locGeoPoint.getLatitude();
			double lng = locGeoPoint.getLongitude();
			// E.g. a tap at 45.1,7.6 gives "45.100000,7.600000".
			latlng = String.format(Locale.US, "%f,%f", lat, lng);
			Log.i("ECG", latlng);
			// The uids "from:" and "to:" are the prefixes clearFromTo removes.
			if (m_bike_op.equals("fromClick")) {
				MainActivity.this.addPoint(lat, lng, "from:", "id", R.drawable.end_point, "From Point", "From Point");
				m_from = latlng;
				MainActivity.this.actionBike();
				m_bike_op = "";
				ret = true;
			} else if (m_bike_op.equals("toClick") || m_bike_op.equals("")) {
				MainActivity.this.addPoint(lat, lng, "to:", "id", R.drawable.end_point2, "To Point", "To Point");
				m_to = latlng;
				MainActivity.this.actionBike();
				m_bike_op = "";
				ret = true;
			}
			// Returns false for any other pick mode, leaving the double tap to the map's own
			// handling.
			return ret;
		}
	}

	/**
	 * Marker overlay with in-place edits keyed by uid; every change to the item list is followed
	 * by populate so the overlay rebuilds its drawing state.
	 */
	private class MyItemizedIconOverlay extends ItemizedIconOverlay<OverlayItem> {

		public MyItemizedIconOverlay(List<OverlayItem> pList,
				ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener, ResourceProxy pResourceProxy) {
			super(pList, pOnItemGestureListener, pResourceProxy);
		}

		/**
		 * Moves matching items by changing their existing point objects in place, so anything else
		 * holding those objects moves too.
		 */
		public void changeItemLocation(String uid, GeoPoint loc) {
			for (int i = 0; i < this.mItemList.size(); i++) {
				OverlayItem oldItem = this.getItem(i);
				if (uid.equals(oldItem.getUid())) {
					GeoPoint oldLoc = oldItem.getPoint();
					oldLoc.setLatitudeE6(loc.getLatitudeE6());
					oldLoc.setLongitudeE6(loc.getLongitudeE6());
				}
			}
		}

		/**
		 * Replaces every item with the same uid, or appends when none matches, so repeated loads
		 * of one point do not stack.
		 */
		public void changeOrAddItem(OverlayItem newItem) {
			boolean add = false;
			String uid = newItem.getUid();
			for (int i = 0; i < this.mItemList.size(); i++) {
				OverlayItem oldItem = this.getItem(i);
				if (uid.equals(oldItem.getUid())) {
					add = true;
					this.mItemList.set(i, newItem);
				}
			}
			if (!add) {
				this.mItemList.add(newItem);
			}
			populate();
		}

		/**
		 * Walks backwards so removing an item does not shift the ones not yet checked; items
		 * without a uid are kept, and populate runs only if something was removed.
		 */
		public void clearOverlay(String prefix) {
			boolean change=false;
			for (int i = this.mItemList.size()-1; i>=0; i--) {
				OverlayItem oldItem = this.getItem(i);
				String uid = oldItem.getUid();
				if (uid == null){
					continue;
				}
				if (uid.startsWith(prefix)) {
					change = true;
					this.mItemList.remove(i);
				}
			}
			if (change)
				populate();
		}
	}

	/**
	 * Shows a one-button dialog that only closes.
	 */
	private void showMessage(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	@SuppressWarnings("unused")
	private void showConfirm(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();

	}

	/**
	 * On screens narrower than 500 px, the settings item shows in the action bar only if there is
	 * room.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		if (size.x < 500) {
			MenuItem item = menu.findItem(R.id.action_settings);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Minimum time and distance of 0 ask for every GPS fix; updates stop in onPause.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(myLocationListener);
	}

	private LocationListener myLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateLoc(location);
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	};

	/**
	 * Stores the fix, moves or adds the "gps" marker, recenters when needed, then checks for a
	 * route tip near the new position.
	 */
	private void updateLoc(Location loc) {
		GeoPoint locGeoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
		m_gps = locGeoPoint;
		m_myItemizedIconOverlay.changeItemLocation("gps", m_gps);
		OverlayItem newMyLocationItem = new OverlayItem("gps", "My Location", "My Location", locGeoPoint);
		newMyLocationItem.setMarker(getResources().getDrawable(R.drawable.gps64));
		m_myItemizedIconOverlay.changeOrAddItem(newMyLocationItem);
		// recenter the map on the first fix and after moving more than 20 m
		if (m_LastLocation == null) {
			m_map.getController().setCenter(m_gps);
			// A copy is kept because the next fix's changeItemLocation changes the old GPS item's
			// point, which is this same m_gps object; without the copy the distance would always
			// read 0 and the map would never recenter.
			m_LastLocation = (GeoPoint) m_gps.clone();
		} else if (m_LastLocation.distanceTo(m_gps) > 20) {
			m_map.getController().setCenter(m_gps);
			m_LastLocation = (GeoPoint) m_gps.clone();
		}
		changeInstruction();
		m_map.invalidate();
	}

	/**
	 * Finds the route point nearest the GPS position and, within 50 m, shows and speaks the tip of
	 * the step covering that point.
	 */
	public void changeInstruction() {

		// parse the json
		if (m_routing_result == null || m_routing_result.equals("")) {
			return;
		}
		int b = m_routing_result.indexOf("qgz_b");
		int e = m_routing_result.indexOf("qgz_e");
		if (b == -1 || e == -1) {
			return;
		}
		// 5 is the length of "qgz_b", so the JSON starts just after the marker.
		String result = m_routing_result.substring(b + 5, e);
		try {
			JSONObject jsonResult = new JSONObject(result);
			JSONArray coords = jsonResult.getJSONArray("coords");

			// calculate the distance, find the index when distance is minimum
			MapView.Projection proj = m_map.getProjection();
			Point curPt = proj.toMapPixels(m_gps, null);
			// Ground resolution is meters per pixel at this latitude and zoom, turning pixel gaps
			// into meters.
			double res = (float) TileSystem.GroundResolution(m_gps.getLatitude(), m_map.getZoomLevel());
			double nearest_dist = 1000000;
			int minInd = 0;
			double lat = 0, lng = 0;
			for (int j = 0; j < coords.length(); j++) {
				JSONArray coord = coords.getJSONArray(j);
				lat = coord.getDouble(0);
				lng = coord.getDouble(1);
				Point p = proj.toMapPixels(new GeoPoint(lat, lng), null);
				// E.g. a 6 px by 8 px offset is 10 px; at 2 m per pixel that is 20 m. Ties keep
				// the later index because of <=.
				double dist = res
						* Math.sqrt((p.x - curPt.x) * (p.x - curPt.x) + (p.y - curPt.y) * (p.y - curPt.y));
				if (dist <= nearest_dist) {
					nearest_dist = dist;
					minInd = j;
				}
			}

			// Beyond 50 m from every route point, no tip is shown.
			if (nearest_dist < 50) {
				JSONArray steps = jsonResult.getJSONArray("route");
				if (steps == null || steps.length() == 0) {
					return;
				}
				String tip = "";
				// A step index is one point, e.g. "5", or an inclusive range, e.g. "3-7" covers
				// minInd 5; when several steps match, the last one wins.
				for (int i = 0; i < steps.length(); i++) {
					JSONObject step = steps.getJSONObject(i);
					String index = step.getString("index");

					if (index.indexOf('-') == -1) {
						if (minInd == Integer.parseInt(index)) {
							tip = step.getString("tip");
						}
					} else {
						String[] parts = index.split("\\-");
						if (parts.length == 2) {
							int from = Integer.parseInt(parts[0]);
							int to = Integer.parseInt(parts[1]);
							if (minInd >= from && minInd <= to) {
								tip = step.getString("tip");
							}
						}
					}
				}
				if (tip != null && !tip.equals("")) {
					TextView tv = (TextView) findViewById(R.id.tvBottom);
					// The tip is always shown but spoken only the first time.
					if (!m_speaked.containsKey(tip)) {
						speakText(tip);
						m_speaked.put(tip, "1");
					}
					tv.setText(tip);
				}
			}

		} catch (JSONException e1) {
			Log.e("ECG", "can't parse json in " + e1.getStackTrace()[0].getMethodName());
		}
	}

	/**
	 * Rebuilds the route line from m_routing_result, which the one caller sets just before; the
	 * old line is removed first so only one route is drawn.
	 */
	public void resetMyRoute(String newData) {
		if (m_routing_result == null || m_routing_result.equals("")) {
			return;
		}
		int b = m_routing_result.indexOf("qgz_b");
		int e = m_routing_result.indexOf("qgz_e");
		if (b == -1 || e == -1) {
			return;
		}
		String result = m_routing_result.substring(b + 5, e);
		if (m_myPath != null) {
			m_map.getOverlays().remove(m_myPath);
		}

		try {
			JSONObject jsonResult = new JSONObject(result);
			JSONArray coords = jsonResult.getJSONArray("coords");
			// Drawn as a MyPath so clearLines keeps it when the visible box is reloaded.
			m_myPath = new MyPath("my:", Color.GREEN, 5, new DefaultResourceProxyImpl(this));
			for (int j = 0; j < coords.length(); j++) {
				JSONArray coord = coords.getJSONArray(j);
				double lat = coord.getDouble(0);
				double lng = coord.getDouble(1);
				m_myPath.addPoint(new GeoPoint(lat, lng));
			}
			m_map.getOverlays().add(m_myPath);
			m_map.invalidate();
		} catch (JSONException e1) {
			Log.e("ECG", "can't parse json in " + e1.getStackTrace()[0].getMethodName());
		}
	}
	
	//clear all lines from map
	public void clearLines(){
    	// Keeps the marker overlay, the dummy overlay and the route line; every other overlay is
    	// removed, walking backwards so indices stay valid.
    	List<Overlay> list = m_map.getOverlays();
    	for(int i=list.size()-1;i >=0;i--){
    		Overlay item = list.get(i);
    		if (item instanceof MyItemizedIconOverlay){
    			continue;
    		}else if (item instanceof DummyOverlay){
    			continue;
    		}else if (item instanceof MyPath){
    			continue;
    		}else{
    			list.remove(i);
    		}
    	}
    }

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {
		// "route_to_here" clears the start and sets the destination to the shown point, then
		// reopens routing.
		if (request_code == REQUEST_SHOW_POINT && result_code == RESULT_OK) {
			String op = intent.getStringExtra("op");
			if (op != null && op.equals("route_to_here")){
	    		double lat = intent.getDoubleExtra("lat", 0);
	    		double lng = intent.getDoubleExtra("lng", 0);
				String latlng = String.format(Locale.US, "%f,%f", lat, lng);
				m_bike_op = "";
				m_from = "";
				m_to = latlng;
				actionBike();
				
			}
		}else if (request_code == REQUEST_ROUTING && result_code == RESULT_OK) {
			// check if it's for clear
			m_bike_op = intent.getStringExtra("op");
			// A missing op becomes "" so the equals checks below work.
			if (m_bike_op == null)
				m_bike_op = "";
			String ret = intent.getStringExtra("clear");
			if (ret != null && ret.equals("clear")) {
				clearFromTo();
			}

			// Can be null; resetMyRoute and changeInstruction then return early.
			m_routing_result = intent.getStringExtra("routing_result");
			resetMyRoute(m_routing_result);
			TextView tv = (TextView) findViewById(R.id.tvBottom);
			// The bottom text tells the user what the next double tap will set; otherwise the
			// current tip is shown.
			if (m_bike_op.equals("fromClick")) {
				tv.setText(getString(R.string.msgFromClick));
			} else if (m_bike_op.equals("toClick")) {
				tv.setText(getString(R.string.msgToClick));
			} else {
				tv.setText(getString(R.string.msgDefault));
				changeInstruction();
			}

		} else if (request_code == REQUEST_IMAGE_CAPTURE && result_code == RESULT_OK) {
			// The new photo goes to the photo screen tagged with the fix that actionCamera
			// required.
			Intent intent1 = new Intent(this, PhotoActivity.class);
			intent1.putExtra("photoPath", mCurrentPhotoPath);
			intent1.putExtra("lat", m_gps.getLatitude());
			intent1.putExtra("lng", m_gps.getLongitude());
			startActivityForResult(intent1, REQUEST_ADD_PHOTO);
		} else if (request_code == REQUEST_ADD_PHOTO && result_code == RESULT_OK) {
			// The saved point comes back as JSON and is added as a "my_point:" marker.
			String new_point = intent.getStringExtra("new_point");
			try {
				JSONObject jsonResult = new JSONObject(new_point);
				String id = "my_point:" + jsonResult.getString("id");
				String iconUrl = String.format(Locale.US, "%sadmin/icons/%s", MyConfig.get("base_url"),
						jsonResult.getString("icon"));
				addPoint(jsonResult.getDouble("lat"), jsonResult.getDouble("lng"), id, "url", iconUrl, "My Point", "My Point");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (request_code == R.id.action_settings && result_code == RESULT_OK) {
			// "data" selects the follow-up: open the user screen, reload the welcome popup, or
			// change the shown category.
			String ret = intent.getStringExtra("data");
			if (ret != null) {
				if (ret.equals("startUser")) {
					Intent intent2 = new Intent(this, UserActivity.class);
					intent2.putExtra("cats", m_cats);
					intent2.putExtra("config", MyConfig);
					intent2.putExtra("selectedId", m_selectedCatId);
					startActivityForResult(intent2, R.id.action_adduser);
				} else if (ret.equals("loadWelcome")) {
					new ReadTask().execute("", "loadWelcome");
				}
				if (ret.equals("loadFeature")) {
					ret = intent.getStringExtra("selected");
					if (ret != null) {
						String url;
						// An empty selection clears the category markers; otherwise the selection
						// is JSON whose id fetches that category's points.
						if (ret.equals("")) {
							m_selectedCatId = "";
					        m_myItemizedIconOverlay.clearOverlay("point:");
					        m_map.invalidate();
						} else {
							try {
								JSONObject json = new JSONObject(ret);
								m_selectedCatId = json.getString("id");
								url = String.format(Locale.US, "%sajax.php?" + "op=ecg-data-point&" + "cat_id=%s"
										+ "&ss_proj_id=%s&email=%s", MyConfig.get("base_url"), m_selectedCatId, MyConfig
										.get("proj_id"), Uri.encode(MyConfig.get("email")));
								new ReadTask().execute(url, "loadFeature");
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The speech engine is stopped and released before the activity goes away.
		if (m_tts != null) {
			m_tts.stop();
			m_tts.shutdown();
		}
		super.onDestroy();
	}

	// Implements TextToSpeech.OnInitListener.
	public void onInit(int status) {
		// TTS is successfully initialized.
		if (status == TextToSpeech.SUCCESS) {
			// Setting speech language.
			int result = m_tts.setLanguage(Locale.US);
			// If your device doesn't support language you set above.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("ECG", "TTS Language is not available.");
			}
		} else {
			Log.e("ECG", "TTS Initilization Failed");
		}
	}

	public void speakText(String text) {
		Log.d("ECG", "speak:" + text);
		// QUEUE_ADD plays after any speech already queued instead of cutting it off.
		m_tts.speak(text, TextToSpeech.QUEUE_ADD, null);
	}

	public void bottomClick(View view) {
		// Speaks whatever text the tapped view shows.
		String text = ((TextView) view).getText().toString();
		speakText(text);
	}

	/**
	 * Drops both route ends, their markers and the route line, and resets the spoken-tip set so
	 * tips can be spoken again for a new route.
	 */
	private void clearFromTo() {
		m_from = "";
		m_to = "";
		m_myItemizedIconOverlay.clearOverlay("from");
		m_myItemizedIconOverlay.clearOverlay("to");
		m_map.getOverlays().remove(m_myPath);
		m_map.invalidate();
		m_speaked = new HashMap<String, String>();
	}
}
