/*
 * Lists feature categories with their icons and reports the user's choice back to the calling
 * activity through the result intent. onCreate parses the cats JSON array from the intent, turns
 * each icon name into a full server URL and marks it unselected. It then hands the strings to
 * SettingArrayAdapter, shown below a fixed header. Every exit except Up sets RESULT_OK with a data
 * extra that names the caller's next step: loadFeature, loadWelcome or startUser.
 */
package com.lorrito.ecg;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends ListActivity {
	static final String [] MOBILE_OS = new String[] { "Android", "iOS", "WindowsMobile", "Blackberry" };
	String [] m_cat = new String[] {};
	/**
	 * Replaced in onCreate by the config map from the launching intent. Because it is static, all
	 * instances share it.
	 */
	public static Map<String, String> MyConfig = new HashMap<String, String>();
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The header added in onCreate takes list position 0, so position 1 is the first category,
		// which is adapter item 0.
		String selectedValue = (String) getListAdapter().getItem(position-1);
		Intent intent = getIntent();
		intent.putExtra("data", "loadFeature");
		intent.putExtra("selected",selectedValue);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		Intent intent = getIntent();
		String sCats = intent.getStringExtra("cats");
		String selectedId = intent.getStringExtra("selectedId");
		
		// Must contain base_url, which is put in front of every icon path below.
		MyConfig = (HashMap<String, String>)intent.getSerializableExtra("config");
		
		
		if (sCats != null && sCats != ""){
			try {
				ArrayList<String> tmp;
				JSONArray cats = new JSONArray(sCats);
				tmp = new ArrayList<String>();
				for(int i=0;i<cats.length();i++){
					JSONObject cat = cats.getJSONObject(i);
					
					String icon = cat.getString("icon");
					// With base_url B and icon a.png this gives Badmin/icons/a.png, so any
					// separator slash must already be at the end of base_url.
					String iconUrl = String.format(Locale.US, "%sadmin/icons/%s",MyConfig.get("base_url"), icon);
					cat.put("icon", iconUrl);
					cat.put("selected","0");
					tmp.add(cat.toString());
				}
				// Assigned only after the whole loop, so a JSON error leaves m_cat as the empty
				// array and the list shows no rows.
				m_cat = tmp.toArray(new String[tmp.size()]);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		ListView lv = getListView();
		
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.list_header, lv, false); 
		// The header is added as not selectable, so tapping it does not reach onListItemClick.
		lv.addHeaderView(header, null, false);
		
		
		setListAdapter(new SettingArrayAdapter(this, m_cat, selectedId));		
		
		setupActionBar();
	}
	
	public void action_clear(View view){
		Intent intent = getIntent();
		intent.putExtra("data", "loadFeature");		
		// An empty selected value tells the caller that no category is chosen.
		intent.putExtra("selected","");


		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up finishes without setResult, so the caller receives the default cancelled result
            // with no data extra.
            finish();            
            break;           
        case R.id.action_info:
        	actionInfo();
        	break;
        case R.id.action_adduser:
        	actionAddUser();
        	break;
		default:
			flag = super.onOptionsItemSelected(item);			
		}
		return (flag);
	}


	private void actionInfo() {
		Intent intent = getIntent();
		intent.putExtra("data", "loadWelcome");
		setResult(Activity.RESULT_OK, intent);
		finish();
		
	}
	private void actionAddUser() {
		Intent intent = getIntent();
		intent.putExtra("data", "startUser");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
