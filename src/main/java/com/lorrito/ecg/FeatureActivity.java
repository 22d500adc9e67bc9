/*
 * Shows the map service's detail page for one selected point in a web view, and can send that
 * point back to the caller as a route target. onCreate reads a config map, the selected id and
 * lat/lng from the starting intent. The coordinates are kept in fields only so the bike item can
 * return them later.
 */
package com.lorrito.ecg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

public class FeatureActivity extends Activity {
	private double m_lat = 0;
	private double m_lng = 0;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature);
		setupActionBar();

		Intent intent = getIntent();
		// If the config extra is missing, the cast yields null and the get calls below throw.
		HashMap<String, String> config = (HashMap<String, String>) intent.getSerializableExtra("config");
		m_lat = intent.getDoubleExtra("lat", 0);
		m_lng = intent.getDoubleExtra("lng", 0);

		// the map service's details page of the point ("point:<id>" or "my_point:<id>")
		String url = String.format(Locale.US, "%sajax.php?op=ecg-point-detail&id=%s&ss_proj_id=%s",
				config.get("base_url"), Uri.encode(intent.getStringExtra("selectedId")), config.get("proj_id"));
		Log.i("ECG", url);
		WebView webview = (WebView) findViewById(R.id.webView1);
		webview.loadUrl(url);
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feature, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_bike:
			// Reuses the starting intent as the result, so the caller receives its own extras plus
			// op, lat and lng.
			Intent intent = getIntent();
			intent.putExtra("op", "route_to_here");
			intent.putExtra("lat", m_lat);
			intent.putExtra("lng", m_lng);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return (flag);
	}
}
