/*
 * Builds a scrolling list of warning choices from the JSON array in TFOFSetWarning.json in the
 * app's files directory, where each group object gives a header label, an optional footer and a
 * "values" array of choices. Each choice becomes a row with an icon, its label and a radio button;
 * tapping the row or the button stores the label and the choice's "icon" string in
 * ConfigurationPreferences, sets result code 2147875 and closes the activity. Any parsing error
 * stops building silently, keeping the rows already added.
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
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Warning extends BaseActivity {
	Vector<RadioButton> radioButtonVector;
	private Vector<JSONObject> rowCell;
	JSONArray groups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ScrollView scrollView = new ScrollView(this);
		scrollView.setPadding(0, 5, 0, 0);

		this.setContentView(scrollView);

		LinearLayout _linearLayout = new LinearLayout(this);
		_linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(_linearLayout);

		radioButtonVector = new Vector<RadioButton>();
		rowCell = new Vector<JSONObject>();

		// read and load JSON file
		File fileDir = this.getFilesDir();

		String str_json = FlashAccess.txtLoader(fileDir + "/"
				+ "TFOFSetWarning.json");
		try {
			groups = new JSONArray(str_json);

			for (int k = 0; k < groups.length(); k++) {
				final JSONObject group = groups.getJSONObject(k);

				String tmpLab = group.getString("label");

				// A group with an empty label gets no header, so its rows follow the previous
				// group directly; a non-empty footer is appended in parentheses, e.g. label "A"
				// with footer "B" becomes "A   (B)".
				if (tmpLab.length() > 0) {
					View rowView = View
							.inflate(this, R.layout.list_separator, null);
					TextView tx = (TextView) rowView
							.findViewById(R.id.list_header_title);

					if (group.has("footer")
							&& group.getString("footer").length() > 0)
						tmpLab += "   (" + group.getString("footer") + ")";

					tx.setText(tmpLab);
					_linearLayout.addView(tx);
				}

				JSONArray setts = group.getJSONArray("values");

				for (int j = 0; j < setts.length(); j++) {
					final JSONObject sett = setts.getJSONObject(j);
					rowCell.add(sett);

					RelativeLayout row = new RelativeLayout(this);
					LinearLayout rowLL = new LinearLayout(this);
					rowLL.setOrientation(LinearLayout.HORIZONTAL);
					final String label = sett.getString("label");

					ImageView icon = new ImageView(this);
					icon.setLayoutParams(new ViewGroup.LayoutParams(88, 88));
					// The icon is looked up first by the choice's "icon" name and then by its
					// label; INVISIBLE rather than GONE keeps the 88-pixel space so the labels
					// stay aligned.
					Bitmap decodedByte = BitmapFactory
							.decodeFile(fileDir + "/"
									+ sett.optString("icon") + ".png");
					if (decodedByte == null) {

						decodedByte = BitmapFactory.decodeFile(fileDir + "/"
								+ label + ".png");
					}

					if (decodedByte == null)
						icon.setVisibility(View.INVISIBLE);
					else
						icon.setImageBitmap(decodedByte);

					TextView tx = new TextView(this);
					tx.setText(label);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

					tx.setLayoutParams(params);

					tx.setPadding(19, 23, 60, 0);
					tx.setTextSize(22);
					rowLL.addView(icon);
					rowLL.addView(tx);
					row.addView(rowLL);

					final RadioButton radioButton = new RadioButton(this);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params2.addRule(RelativeLayout.CENTER_VERTICAL);

					radioButton.setLayoutParams(params2);
					// One listener serves both the row and its radio button.
					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Clears every button recorded by earlier taps in this activity.
							if (!radioButtonVector.isEmpty()) {
								for (int i = 0; i < radioButtonVector.size(); i++) {
									radioButtonVector.get(i).setChecked(false);
								}
							}

							// A tap on the radio button checks it by itself, so it is only checked
							// here when the row was tapped.
							if (v instanceof RelativeLayout) {
								radioButton.setChecked(true);
							}

							radioButtonVector.add(radioButton);
							ConfigurationPreferences.getMe().setWarningLabel(
									label);
							ConfigurationPreferences.getMe().setWarningIcon(
									sett.optString("icon"));

							// The caller receives this code as the result; the choice has already
							// been written to the preferences before finish.
							setResult(2147875);
							finish();
						}
					};
					radioButton.setOnClickListener(listener);
					row.addView(radioButton);
					row.setOnClickListener(listener);
					_linearLayout.addView(row);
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
