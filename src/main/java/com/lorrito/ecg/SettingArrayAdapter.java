/*
 * Turns each category JSON string into a list row that shows its name, a radio mark for the
 * preselected id and an icon fetched asynchronously by ReadIcon.
 */
package com.lorrito.ecg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final String[] values;
	  private final String m_selectedId;

	  public SettingArrayAdapter(Context context, String[] values,String selectedId) {
	    super(context, R.layout.list_row, values);
	    this.context = context;
	    this.values = values;	    
	    m_selectedId = selectedId;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
			String name="";
			String iconUrl="";		
			String id="";
			try {
				// Expects name, icon and id keys. If parsing fails, the three fields stay empty,
				// so the row has no text and the icon load gets an empty URL.
				JSONObject cat = new JSONObject(values[position]);
				name = cat.getString("name");						
				iconUrl = cat.getString("icon");
				id = cat.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}				
			
			
			
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.list_row, parent, false);			
		    TextView textView = (TextView) rowView.findViewById(R.id.label);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		    ImageView check = (ImageView) rowView.findViewById(R.id.check);				
			textView.setText(name);
			textView.setTag(id);

			// Only the row whose id equals the id passed to the constructor shows the filled radio
			// button; a null selectedId matches no row.
			if (id.equals(m_selectedId)){
				check.setImageResource(android.R.drawable.radiobutton_on_background);
			}else{
				check.setImageResource(android.R.drawable.radiobutton_off_background);
			}
			
	    String s = values[position];
	    System.out.println(s);

	    // Starts a new download on each call, and the bitmap is set into this row's logo view when
	    // it arrives.
	    new ReadIcon().execute("loadIcon", iconUrl, imageView);
	    
	    return rowView;
	  }
	}
