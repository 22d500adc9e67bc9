/*
 * Downloads a bitmap from a URL on a background thread and then, back on the UI thread, puts it
 * either into an ImageView or onto a map marker. Callers pass a type string first, the URL second
 * and the target objects after that. doInBackground puts the bitmap in front of those same
 * arguments, so onPostExecute finds each target one index further along.
 */
package com.lorrito.ecg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

class ReadIcon extends AsyncTask<Object, Object, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		String type = (String) params[0];
		

		if (type.equals("loadIcon")){
			return doLoadIcon(params);			
		}		
		if (type.equals("loadMarkerIcon")){
			return doLoadIcon(params);
		}
		return null;		
	}

	/**
	 * Returns the bitmap at index 0 followed by all the arguments. On a bad URL or a read error
	 * the bitmap is null, but the array is still built, so the post step still runs.
	 */
	private Object doLoadIcon(Object[] params){
		String iconUrl = (String) params[1];
		Log.i("ECG", iconUrl);
		Bitmap bitmapIcon = null;
		try {
			URL newurl = new URL(iconUrl);  
			InputStream is = newurl.openConnection().getInputStream();
			bitmapIcon = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {			
			e.printStackTrace();
		} catch (IOException e) {		
			Log.e("ECG", e.getMessage());
		}
		Object[] ret = copyInput(bitmapIcon, params);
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
		if (type.equals("loadIcon")){
			postLoadIcon(ret);		
		}
		if (type.equals("loadMarkerIcon")){
			postLoadMarkerIcon(ret);
		}
	}	
	
	/**
	 * Expects execute("loadMarkerIcon", url, item, resources, map). After the shift the item is at
	 * 3, the resources at 4 and the map at 5. invalidate redraws the map with the new marker.
	 */
	private void postLoadMarkerIcon(Object[] ret) {
		OverlayItem newMyLocationItem = (OverlayItem)ret[3];
		Bitmap bitmapIcon = (Bitmap)ret[0];
		Resources res = (Resources)ret[4];
		MapView map = (MapView) ret[5];
		
		newMyLocationItem.setMarker(new BitmapDrawable(res, bitmapIcon));
		map.invalidate();
	}
	
	private void postLoadIcon(Object[] ret) {
		ImageView imageView = (ImageView) ret[3];
		Bitmap bitmapIcon = (Bitmap) ret[0];
		imageView.setImageBitmap(bitmapIcon);
	}
	
}
