/*
 * Static HTTP helpers that return a response body as a String, or an empty string on failure.
 * getUrl sends a request and reads the whole body; postUrl sends a byte payload and reads the body
 * only on HTTP 200. Each opens its own connection and disconnects it in finally.
 */
package com.lorrito.ecg;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class Tool {
	
	
	private Tool(){
		
	}
	public static String getUrl(String url) {
		
		Date start = new Date();
		
		String myString = "";
		
		Log.i("ECG", url);
		
		HttpURLConnection ucon = null;
		try {
			URL myURL = new URL(url);
			ucon = (HttpURLConnection) myURL.openConnection();
			ucon.setChunkedStreamingMode(0);
			
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// The whole body is collected in memory, read in chunks of up to 3 MB, and decoded
			// with the platform default charset.
			ByteArrayBuffer baf = new ByteArrayBuffer(3*1024*1024); // 3MB
			int current = 0;
			byte [] buf = new byte[3*1024*1024];

			while ((current = bis.read(buf)) != -1) {
				baf.append(buf, 0, current);
			}
			
			byte [] bArray = baf.toByteArray();			
			myString=new String(bArray);			

			bis.close();
			
			Date end = new Date();
			// Elapsed wall-clock time in seconds, logged with the URL; for example, 1250 ms gives
			// 1.25.
			double time_diff = (end.getTime()-start.getTime())/1000.0;
			String str=String.format("End loading url: %f - %s", time_diff, url);			
			Log.d("ECG", str);
			
		} catch (Exception e) {
			// Any failure, including a malformed URL or a read error, returns "" instead of
			// throwing, so callers must treat an empty string as failure.
			myString = "";
			Log.e("ecg", e.toString());
		} finally {
			if (ucon != null) {
				ucon.disconnect();
			}
		}

		return myString;
	}

	// POST data to url and return the answer's body, "" when the call fails
	public static String postUrl(String url, byte[] data, String contentType) {
		Log.i("ECG", url);
		HttpURLConnection ucon = null;
		try {
			ucon = (HttpURLConnection) new URL(url).openConnection();
			ucon.setDoOutput(true);
			ucon.setRequestMethod("POST");
			ucon.setRequestProperty("Content-Type", contentType);
			// The body length is declared up front from data.length, so exactly that many bytes
			// must be written before the response is read.
			ucon.setFixedLengthStreamingMode(data.length);
			OutputStream os = ucon.getOutputStream();
			os.write(data);
			os.close();
			if (ucon.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = ucon.getInputStream();
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current;
			while ((current = is.read()) != -1) {
				baf.append(current);
			}
			is.close();
			return new String(baf.toByteArray());
		} catch (Exception e) {
			Log.e("ECG", e.toString());
			return "";
		} finally {
			if (ucon != null) {
				ucon.disconnect();
			}
		}
	}

}
