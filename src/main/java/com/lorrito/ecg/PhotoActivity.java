/*
 * Previews a captured photo, uploads it with a comment and the capture position to the map
 * service, and returns the created point to the caller. onCreate strips a leading file: from
 * photoPath and decodes a downscaled preview. saveClick builds the request from
 * MainActivity.MyConfig and starts UploadPhoto, which reads the file and posts it as image/jpeg in
 * the background. Back on the main thread, UploadPhoto dismisses the progress dialog and either
 * finishes with the point JSON or shows a toast.
 */
package com.lorrito.ecg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends Activity {
	private ProgressDialog m_pd;
	private String m_path = "";
	private double m_lat = 0;
	private double m_lng = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		setupActionBar();

		Intent intent = getIntent();
		// getStringExtra returns null when photoPath is absent, so replaceFirst needs the extra to
		// be set.
		m_path = intent.getStringExtra("photoPath").replaceFirst("^file:", "");
		m_lat = intent.getDoubleExtra("lat", 0);
		m_lng = intent.getDoubleExtra("lng", 0);

		// preview the photo scaled down to at most 512 pixels wide
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(m_path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size until the scaled width is at most 512: for a 1200-pixel width
		// the steps are 1200, 600, 300, so inSampleSize ends at 4. An undecodable file leaves
		// outWidth at -1 and the loop never runs.
		while (options.outWidth / options.inSampleSize > 512) {
			options.inSampleSize *= 2;
		}
		ImageView preview = (ImageView) findViewById(R.id.imagePreview);
		preview.setImageBitmap(BitmapFactory.decodeFile(m_path, options));
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void saveClick(View view) {
		String comment = ((EditText) findViewById(R.id.editText1)).getText().toString();
		String url = String.format(Locale.US, "%sajax.php?op=ecg-add-photo&lat=%f&lng=%f&comment=%s&email=%s&ss_proj_id=%s",
				MainActivity.MyConfig.get("base_url"), m_lat, m_lng, Uri.encode(comment),
				Uri.encode(MainActivity.MyConfig.get("email")), MainActivity.MyConfig.get("proj_id"));
		m_pd = ProgressDialog.show(this, "", getString(R.string.loading), true);
		new UploadPhoto().execute(url, m_path);
	}

	private class UploadPhoto extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			File file = new File(params[1]);
			byte[] data = new byte[(int) file.length()];
			try {
				FileInputStream fis = new FileInputStream(file);
				fis.read(data);
				fis.close();
			} catch (IOException e) {
				Log.e("ECG", e.toString());
				// An unreadable file yields an empty reply, which fails JSON parsing in
				// onPostExecute and so ends in the failure toast.
				return "";
			}
			return Tool.postUrl(params[0], data, "image/jpeg");
		}

		@Override
		protected void onPostExecute(String result) {
			if (m_pd != null && m_pd.isShowing()) {
				m_pd.dismiss();
			}
			try {
				JSONObject point = new JSONObject(result);
				// Only checks that an id is present; a reply without one throws and takes the
				// failure path.
				point.getString("id");
				Intent intent = getIntent();
				intent.putExtra("new_point", point.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (JSONException e) {
				Log.e("ECG", "upload photo: " + e.toString());
				Toast.makeText(PhotoActivity.this, "The photo could not be uploaded, please retry later",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
