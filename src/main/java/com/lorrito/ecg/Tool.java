package com.lorrito.ecg;

import java.io.BufferedInputStream;
import java.io.InputStream;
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
		
		try {
			URL myURL = new URL(url);
			HttpURLConnection ucon = (HttpURLConnection) myURL.openConnection();
			ucon.setChunkedStreamingMode(0);
			
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			ByteArrayBuffer baf = new ByteArrayBuffer(3*1024*1024); // 3MB
			int current = 0;
			byte [] buf = new byte[3*1024*1024];

			while ((current = bis.read(buf)) != -1) {
				baf.append(buf, 0, current);
			}
			
			byte [] bArray = baf.toByteArray();			
			myString=new String(bArray);			

			bis.close();
			ucon.disconnect();
			
			Date end = new Date();
			double time_diff = (end.getTime()-start.getTime())/1000.0;
			String str=String.format("End loading url: %f - %s", time_diff, url);			
			Log.d("ECG", str);
			
		} catch (Exception e) {
			myString = "";
			Log.e("ecg", e.toString());
		}

		return myString;
	}

}
