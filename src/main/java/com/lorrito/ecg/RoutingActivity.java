/*
 * Shows a route between two places as HTML in a WebView and lets the user request a new route from
 * the server. onCreate fills the from and to labels, the device position and any earlier result
 * from the launching intent. calculateClick builds the request URL and starts ReadRouting, which
 * fetches JSON through Tool.getUrl and writes an HTML table into the shared m_routing_result
 * builder. Leaving through the Up button or a from/to label hands the labels, the result and the
 * clear flag back to the caller through commonIntent.
 */
package com.lorrito.ecg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutingActivity extends Activity {
	private ProgressDialog m_pd;	
	/**
	 * Holds the HTML currently shown. ReadRouting refills this same object, and commonIntent
	 * returns its text to the caller.
	 */
	private StringBuilder m_routing_result = new StringBuilder();
	private String m_gps_lat = "";	
	private String m_gps_lng ="";	
	/**
	 * Set to "clear" once clearClick runs and sent back as the clear extra; it stays empty
	 * otherwise.
	 */
	private String m_clear ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routing);
		setupActionBar();
		
		m_pd = ProgressDialog.show(this, "", getString(R.string.loading), true);			
		WebView webview = (WebView)findViewById(R.id.webView1);
		webview.setWebViewClient(new WebViewClient() {
		    public void onPageFinished(WebView view, String url) {
		    	// Closes the loading dialog opened in onCreate or calculateClick once the WebView
		    	// finishes loading the page.
		    	if (m_pd.isShowing() && m_pd != null) {			
					m_pd.dismiss();
				}
			}
		});
		
		TextView textViewTo = (TextView)findViewById(R.id.textViewTo);
		TextView textViewFrom = (TextView)findViewById(R.id.textViewFrom);
		
		
		Intent intent = getIntent();	
		String from = intent.getStringExtra("from");
		if (from == null || from.equals("")){
			from = "My Location";
		}
		textViewFrom.setText(from);
		
		String to = intent.getStringExtra("to");
		if (to == null || to.equals("")){
			to = "My Location";
		}
		textViewTo.setText(to);
	
		// Missing coordinates default to 0, which gives the strings "0.0". These strings replace
		// the "My Location" label when a route is calculated.
		m_gps_lat = Double.toString(intent.getDoubleExtra("lat",0));
		m_gps_lng = Double.toString(intent.getDoubleExtra("lng",0));	

		m_routing_result = new StringBuilder();
		m_routing_result.append(intent.getStringExtra("routing_result"));		
		webview.loadDataWithBaseURL(null, m_routing_result.toString(), "text/html", "utf-8", null);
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
		getMenuInflater().inflate(R.menu.routing, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
        case android.R.id.home:        
        	Intent intent = commonIntent();        		
    		setResult(Activity.RESULT_OK, intent);
    		finish();                        
            break; 
		default:
			flag = super.onOptionsItemSelected(item);			
		}
		return (flag);
	}

	public void clearClick(View view) {
		WebView webview = (WebView)findViewById(R.id.webView1);
		TextView textViewTo = (TextView)findViewById(R.id.textViewTo);
		TextView textViewFrom = (TextView)findViewById(R.id.textViewFrom);
		textViewFrom.setText("My Location");
		textViewTo.setText("My Location");		
		m_routing_result = new StringBuilder();
		m_clear = "clear";
		webview.loadData(m_routing_result.toString(), "text/html", "utf-8");
	}

	public void calculateClick(View view) {
		m_pd = ProgressDialog.show(this, "", getString(R.string.loading), true);		
		WebView webview = (WebView)findViewById(R.id.webView1);
		TextView textViewTo = (TextView)findViewById(R.id.textViewTo);
		TextView textViewFrom = (TextView)findViewById(R.id.textViewFrom);

		String from = textViewFrom.getText().toString();
		// With lat 25.03 and lng 121.56, the label "My Location" becomes "25.03,121.56", and the
		// server receives that as the click parameter.
		if (from.equals("My Location")){
			from = String.format(Locale.US,"%s,%s",m_gps_lat,m_gps_lng);			
		}
		
		String to = textViewTo.getText().toString();
		if (to.equals("My Location")){
			to = String.format(Locale.US, "%s,%s",m_gps_lat,m_gps_lng);			
		}
		// If both ends are set to My Location they give identical coordinate strings, so no
		// request is sent. The dialog just opened is closed and a message is shown instead.
		if (from.equals(to)){
			if (m_pd.isShowing() && m_pd != null) {			
				m_pd.dismiss();
			}
			Toast.makeText(this, getString(R.string.msgFromToSame), Toast.LENGTH_LONG).show();
		}else{			
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
			String imei = mTelephonyMgr.getDeviceId();
			// The sid sent with the request is this device description (device id, manufacturer,
			// model and product), Base64-encoded by base64Encode.
			String strSid = String.format(Locale.US, "imei=%s,vender=%s,model=%s,prod=%s",
											imei,
											Build.MANUFACTURER,
											Build.MODEL,
											Build.PRODUCT);			
			
			String sid = base64Encode(strSid);
			
			// The server address and project id come from MainActivity's configuration map. from
			// and to are URI-encoded because they may be free text or comma-separated coordinates.
			String url = String.format(Locale.US,"%sajax.php?op=ecg-routing-mobile&ss_proj_id=%s&click=%s&click2=%s&sid=%s",
					MainActivity.MyConfig.get("base_url"),MainActivity.MyConfig.get("proj_id"),
											Uri.encode(from),
											Uri.encode(to),
											sid);
			
			// Argument order matters: ReadRouting reads the URL at 1. After it puts the response
			// in front, it reads the WebView at 3 and the builder at 4.
			new ReadRouting().execute("loadRouting",
									url,
									webview,
									m_routing_result);
		}
	}

	/**
	 * Fetches the routing JSON off the UI thread, then on the UI thread renders its route array as
	 * an HTML table in the WebView.
	 */
	class ReadRouting extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			String type = (String) params[0];
			
			if (type.equals("loadRouting")){
				return doLoadRouting(params);			
			}		
			return null;		
		}
	
		private Object doLoadRouting(Object[] params){
			String url = (String) params[1];
			String result = Tool.getUrl(url);		
			Object[] ret = copyInput(result, params);
			return ret;
		}
		
		private Object[] copyInput(Object result, Object[] params) {
			ArrayList<Object> ret = new ArrayList<Object>();
			ret.add(result);
			
			for(int i=0;i<params.length;i++){
				ret.add(params[i]);
			}
			Object [] retObj = ret.toArray(new Object[ret.size()]);		
			return(retObj);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Object[] ret = (Object[])result;
			String type = (String)ret[1];
			if (type.equals("loadRouting")){
				postLoadRouting(ret);		
			}
		}
			
		private void postLoadRouting(Object[] ret) {
			WebView webview = (WebView)ret[3];
			String result = (String)ret[0];				
			
			StringBuilder routing_result = (StringBuilder)ret[4];
			StringBuilder sb = new StringBuilder();
						
			try {
				// Each element of route must have icon and tip strings. A missing key or a
				// malformed response goes to the catch and leaves the table empty.
				JSONObject json = new JSONObject(result);
				JSONArray steps = json.getJSONArray("route");
				
			    if (steps.length() > 0){
					sb.append("<table>");
					for(int i=0;i<steps.length();i++) {
						JSONObject step = steps.getJSONObject(i);					
						String icon = step.getString("icon");
						String tip = step.getString("tip");							
				    	sb.append(String.format(Locale.US,"<tr><td><img src='%s'></td><td>%s</td></tr> ",icon, tip));				    
					}
					sb.append("</table>");
					// The raw response is kept inside a hidden div between fixed marker strings,
					// so the HTML passed back to the caller still carries the original JSON.
					sb.append(String.format(Locale.US,"<div style='display:none'>qgz_b%sqgz_e</div>",result));
				}else{
					Toast.makeText(RoutingActivity.this, getString(R.string.msgNoRouting), Toast.LENGTH_LONG).show();
				}	
				
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				Toast.makeText(RoutingActivity.this, getString(R.string.msgNoRouting), Toast.LENGTH_LONG).show();
			}
				
			// The builder is cleared and refilled in place, not replaced, so the activity's field
			// (the same object passed from calculateClick) and commonIntent see the new page.
			// After an empty route or a parse error it becomes empty, and the WebView shows a
			// blank page.
			routing_result.setLength(0);
			
			routing_result.append(sb.toString());
			webview.loadDataWithBaseURL(null, routing_result.toString()
					, "text/html", "utf-8", null);
			
		}

	};
	
	/**
	 * NO_WRAP keeps the result on one line and NO_PADDING drops the trailing '=' characters before
	 * the value goes into the URL.
	 */
	private String base64Encode(String strSid) {
		byte[] data=null;
		
		try {
			data = strSid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		String base64 = Base64.encodeToString(data, Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);						
		return base64;
	}

	private String base64Decode(String encodedStr){
		byte[] data = Base64.decode(encodedStr, Base64.DEFAULT);
		String text=null;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}		
	
	/**
	 * Reuses the launching intent when there is one, so the caller's original extras travel back
	 * together with the current labels, the result HTML and the clear flag.
	 */
	private Intent commonIntent() {
		Intent intent = getIntent();	
		if (intent == null){
			intent = new Intent();
		}
		intent.putExtra("clear", m_clear);
		TextView textViewTo = (TextView)findViewById(R.id.textViewTo);
		TextView textViewFrom = (TextView)findViewById(R.id.textViewFrom);
		intent.putExtra("from", textViewFrom.getText());
		intent.putExtra("to", textViewTo.getText());
		intent.putExtra("routing_result", m_routing_result.toString());
		return intent;
	}

	
	
	public void fromToClick(View view) {
		Intent intent = commonIntent();
		// Tapping the From label reports fromClick; any other view wired to this handler reports
		// toClick.
		if (view.getId() == R.id.textViewFrom){
			intent.putExtra("op", "fromClick");
		}else{      	   
        	intent.putExtra("op", "toClick");          	          
        }
		setResult(Activity.RESULT_OK, intent);
		finish();        
    }
	
}
