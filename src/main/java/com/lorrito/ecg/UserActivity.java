/*
 * Registers an e-mail address with the map service and remembers it locally. saveClick rejects
 * input without an @ before any request is made. Otherwise SaveUser fetches the ecg-add-user URL
 * off the main thread and hands the reply, together with the typed address, to onPostExecute.
 */
package com.lorrito.ecg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		setupActionBar();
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
		String email = ((EditText) findViewById(R.id.editText1)).getText().toString().trim();
		if (!email.contains("@")) {
			Toast.makeText(this, "Please enter a valid e-mail address", Toast.LENGTH_LONG).show();
			return;
		}
		String url = String.format(Locale.US, "%sajax.php?op=ecg-add-user&email=%s&ss_proj_id=%s",
				MainActivity.MyConfig.get("base_url"), Uri.encode(email), MainActivity.MyConfig.get("proj_id"));
		new SaveUser().execute(url, email);
	}

	private class SaveUser extends AsyncTask<String, Integer, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			// Returns the typed address alongside the reply so onPostExecute can compare them
			// without reading the view again.
			return new String[] { Tool.getUrl(params[0]), params[1] };
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				String email = new JSONObject(result[0]).getString("email");
				// Accepts the account only when the service echoes the same address. The address
				// is then written both to MyPreferences and to MainActivity.MyConfig, so the
				// current session and later launches see it. A different address, a missing email
				// key or a non-JSON reply all end in the failure toast.
				if (email.equals(result[1])) {
					SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
					prefs.edit().putString("email", email).commit();
					MainActivity.MyConfig.put("email", email);
					finish();
					return;
				}
			} catch (JSONException e) {
				Log.e("ECG", "create account: " + e.toString());
			}
			Toast.makeText(UserActivity.this, "The account could not be created, please retry later",
					Toast.LENGTH_LONG).show();
		}
	}
}
