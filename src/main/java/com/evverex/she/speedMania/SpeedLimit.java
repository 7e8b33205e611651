/*
 * Shows a scrollable pick list of speed-limit options read from a JSON array file in the app's
 * files directory. Each group in the array gives an optional header label with an optional footer,
 * and a "values" array whose items each become a row with icon, label and radio button. Tapping a
 * row or its button stores the option's label and "value" in ConfigurationPreferences, sets a
 * result code and closes the screen. If reading or parsing fails, the exception is caught and the
 * screen keeps the rows built so far.
 */
package com.evverex.she.speedMania;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedLimit extends BaseActivity {
	private Vector<JSONObject> rowCell;
	/**
	 * Radio buttons that have been tapped; each tap unchecks all of them before adding the current
	 * one.
	 */
	Vector<RadioButton> radioButtonVector;
	JSONArray groups;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScrollView scrollView = new ScrollView(this);
		scrollView.setPadding(0,5,0,0);
		setContentView(scrollView);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);
		radioButtonVector = new Vector<RadioButton>();
		String tmpLab;
		
		rowCell = new Vector<JSONObject>();
		
		File dir = getFilesDir();
		String jsonAppSetup = FlashAccess.txtLoader(dir+"/"+"TFOFSetLimit.json");
		
		try {
			groups= new JSONArray( jsonAppSetup );
			// One "values" array per group, at the group's index.
			final JSONArray[] values = new JSONArray[groups.length()];
			
			JSONObject group;
			
			View view;
			TextView textView;
			for (int i = 0; i < groups.length(); i++) {
				group = groups.getJSONObject(i);
				tmpLab = group.getString("label");
				// An empty label adds no header; a footer is appended after three spaces in
				// parentheses, so "Urban" with footer "50" reads "Urban   (50)".
				if( tmpLab.length()>0) {
					view = View.inflate(this, R.layout.list_separator, null);
					textView = (TextView) view.findViewById(R.id.list_header_title);
					if( group.has("footer") && group.getString("footer").length()>0 )
						tmpLab+="   ("+group.getString("footer")+")";
					textView.setText( tmpLab );
					linearLayout.addView(textView);
				}
				
				
				values[i] = group.getJSONArray("values");
				JSONObject setting;
				for( int j=0; j<values[i].length(); j++ ) {
					setting = values[i].getJSONObject(j);
					rowCell.add(setting);
					RelativeLayout row = new RelativeLayout(this);
					LinearLayout rowLL = new LinearLayout(this);
					rowLL.setOrientation(LinearLayout.HORIZONTAL);
					final String label= setting.getString("label");
					ImageView icon = new ImageView(SpeedLimit.this); 
					icon.setLayoutParams(new ViewGroup.LayoutParams(88,88));
					
					// icon file falls back to the label name
					Bitmap bitmap = BitmapFactory.decodeFile( dir+"/"+setting.optString("icon")+".png");
					if( bitmap == null )
						bitmap = BitmapFactory.decodeFile( dir+"/"+label+".png");
					// INVISIBLE rather than GONE keeps the 88-pixel slot, so labels stay aligned
					// when no icon file is found.
					if( bitmap == null )
						icon.setVisibility(ImageView.INVISIBLE);
					else
						icon.setImageBitmap(bitmap);
					
					TextView labelTV = new TextView(this);
					labelTV.setText( label); 
					LayoutParams lp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT );
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
						
					labelTV.setLayoutParams( lp );
					labelTV.setPadding(19,23,0,0);
					labelTV.setTextSize(22);
					rowLL.addView( icon );
					rowLL.addView( labelTV );
					row.addView(rowLL);
					final RadioButton radioButton = new RadioButton(this);
					LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp2.addRule(RelativeLayout.CENTER_VERTICAL);
					radioButton.setLayoutParams(lp2);
					final JSONObject cell = setting; 
					View.OnClickListener radioList = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!radioButtonVector.isEmpty()){
								for(int i=0; i<radioButtonVector.size(); i++)
									radioButtonVector.get(i).setChecked(false);
							}
							// A click on the row itself checks the button here; a click on the
							// radio button checks it through the button's own handling.
							if(v instanceof RelativeLayout)
								radioButton.setChecked(true);
							radioButtonVector.add(radioButton);		
							ConfigurationPreferences.getMe().setSpeedLimitLabel(label);
							ConfigurationPreferences.getMe().setSpeedLimitIcon(cell.optString("value"));
							// The activity closes right after storing the choice, so the checked
							// state is only seen briefly; the caller receives this result code.
							SpeedLimit.this.setResult(2147876);	
							SpeedLimit.this.finish();
							
						}
					};
					radioButton.setOnClickListener(radioList);
					row.addView(radioButton);
					row.setOnClickListener(radioList);
					linearLayout.addView(row);

				}
			}
		} catch (Exception e) {
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	
	}
}
