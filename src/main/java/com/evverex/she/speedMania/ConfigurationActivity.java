/*
 * Builds a settings screen at runtime from a JSON array stored in the app's files directory. Each
 * group can add a header, then one row per setting: a checkbox for "bool", a slider for "slide",
 * and a tappable row for any other type. Checkbox and slider changes are written to
 * ConfigurationPreferences as soon as they happen, using the setting's "name" as the key. Rows
 * hold no state of their own; their initial values are read back from the same preferences, so
 * ConfigurationPreferences must already be constructed before this activity is created.
 */
package com.evverex.she.speedMania;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationActivity extends BaseActivity {
	/**
	 * The parsed settings file, kept for the activity's lifetime; each element is a group with
	 * "label", an optional "footer" and a "values" array.
	 */
	JSONArray settingsGroups;
	/**
	 * Collects every setting object in the order its row is built, across all groups.
	 */
	private Vector<JSONObject> rowCell;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be called before setContentView on the next lines, or the platform rejects the
		// window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final ScrollView scrollView = new ScrollView(this);
		scrollView.setPadding(0, 5, 0, 0);
		setContentView(scrollView);

		final LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(container);
		rowCell = new Vector<JSONObject>();

		// The settings file is read from the app's private files directory, so it must be placed
		// there before this screen opens.
		File dir = getFilesDir();
		String jsonAppSetup = FlashAccess.txtLoader(dir + "/"
				+ "TFOFSettings.json");

		// Any exception while parsing or building a row ends the whole build, and rows already
		// added stay on screen; a malformed setting therefore hides every setting after it.
		try {
			settingsGroups = new JSONArray(jsonAppSetup);

			for (int i = 0; i < settingsGroups.length(); i++) {

				final JSONObject group = settingsGroups.getJSONObject(i);

				// if label separator
				String tmpLab = group.getString("label");
				// An empty group label gives no header. With label "Audio" and footer "beta", the
				// header reads "Audio   (beta)".
				if (tmpLab.length() > 0) {
					View view = View.inflate(this, R.layout.list_separator,
							null);
					TextView textView = (TextView) view
							.findViewById(R.id.list_header_title);
					if (group.has("footer")
							&& group.getString("footer").length() > 0)
						tmpLab += "   (" + group.getString("footer") + ")";
					textView.setText(tmpLab);
					container.addView(textView);

				}

				JSONArray setts = group.getJSONArray("values");

				for (int j = 0; j < setts.length(); j++) {
					// Settings without a "type" key fall through to the generic tappable row
					// below.
					final JSONObject sett = setts.getJSONObject(j);
					rowCell.add(sett);

					// Conf for BOOLEAN
					if (sett.has("type")
							&& sett.getString("type").equals("bool")) {
						String label = sett.getString("label");

						RelativeLayout row = new RelativeLayout(this);

						TextView labelTV = new TextView(this);
						RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						labelTV.setLayoutParams(labelParams);
						labelTV.setTextColor(Color.WHITE);
						labelTV.setText(label);
						labelTV.setTextSize(22);
						labelTV.setPadding(0, 0, 60, 0);
						row.addView(labelTV);

						final CheckBox checkbox = new CheckBox(this);

						RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						checkParams
								.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						checkbox.setLayoutParams(checkParams);
						// A key that was never saved reads as false, so new boolean settings start
						// unchecked.
						checkbox.setChecked(ConfigurationPreferences
								.getMe().getGenericBooleanPreferences(
										sett.getString("name")));

						// One listener serves both the checkbox and the whole row. A CheckBox
						// toggles itself before its listener runs, so only a tap on the row's
						// LinearLayout needs the manual toggle.
						OnClickListener onClickListener = new OnClickListener() {
							public void onClick(View v) {

								// a tap on the whole row toggles the checkbox
								if (v instanceof LinearLayout)
									checkbox.setChecked(!checkbox.isChecked());

								try {
									String name = sett.getString("name");

									// bump session id when auto-post settings change
									if (name.equals("fbAutoPost")
											|| name.equals("fbAutoPostWallApp")) {
										// Changing either auto-post setting increments the shared
										// session id before the new value is saved;
										// FacebookNameLoginWall increments the same counter on
										// login.
										int sessionId = ConfigurationPreferences
												.getMe().getSessionId();
										++sessionId;
										ConfigurationPreferences.getMe()
												.setSessionId(sessionId);
									}
									ConfigurationPreferences.getMe()
											.setGenericBooleanPreferences(
													name,
													checkbox.isChecked());
								} catch (Exception e) {
								}
							}
						};
						checkbox.setOnClickListener(onClickListener);
						row.addView(checkbox);

						LinearLayout rowLL = new LinearLayout(this);
						rowLL.setOrientation(LinearLayout.VERTICAL);
						rowLL.addView(row);

						if (sett.has("detailLabel")) {
							TextView detailLabelTV = new TextView(this);
							detailLabelTV.setText(sett
									.getString("detailLabel"));
							detailLabelTV.setTextColor(Color.WHITE);
							rowLL.addView(detailLabelTV);
						}
						rowLL.setPadding(10, 0, 10, 20);
						container.addView(rowLL);
						// Attaching the same listener to the row lets a tap on the label or detail
						// text also toggle and save the setting.
						rowLL.setOnClickListener(onClickListener);
					} else if (sett.has("type")
							&& sett.getString("type").equals("slide")) {
						// Configuration for SLIDER
						String label = sett.getString("label");

						LinearLayout row = new LinearLayout(this);
						row.setOrientation(LinearLayout.VERTICAL);

						TextView labelTV = new TextView(this);
						LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						labelTV.setLayoutParams(labelParams);
						labelTV.setTextColor(Color.WHITE);
						labelTV.setText(label);
						labelTV.setTextSize(22);
						labelTV.setPadding(0, 0, 50, 0);
						row.addView(labelTV);

						final SeekBar seekbar = new SeekBar(this);
						// Each entry of "value" is one slider position and needs its own "label"
						// and "detailLabel".
						final JSONArray value = sett.getJSONArray("value");

						LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						seekbar.setLayoutParams(seekParams);
						seekbar.setHorizontalScrollBarEnabled(true);

						// Positions run from 0 to entries minus one, so progress can be used
						// directly as an index; four entries give positions 0 to 3.
						seekbar.setMax(value.length() - 1);
						int init = ConfigurationPreferences
								.getMe()
								.getGenericIntPreferences(
										sett.getString("name"));
						// A stored -1 is mapped to position 2; a key never saved already reads as
						// 2 through the preference getter.
						if (init == -1)
							init = 2;
						// SeekBar clamps the value to its range, so with only two entries a stored
						// 2 shows as position 1.
						seekbar.setProgress(init);

						final TextView detailLabelTV = new TextView(this);
						detailLabelTV
								.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
						detailLabelTV.setGravity(Gravity.CENTER_HORIZONTAL);

						// The label under the slider is filled from the clamped progress, not from
						// the stored value, so the index is always within "value".
						int progress = seekbar.getProgress();

						detailLabelTV
								.setText(value.getJSONObject(progress)
										.getString("label")
										+ "\n"
										+ value.getJSONObject(progress)
												.getString("detailLabel"));

						SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

							// Called for every progress change, including each step of a drag, and
							// each one commits the position to preferences.
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								try {
									String name = sett.getString("name");
									ConfigurationPreferences.getMe()
											.setGenericIntPreferences(name,
													progress);

									detailLabelTV.setText(value
											.getJSONObject(progress)
											.getString("label")
											+ "\n"
											+ value.getJSONObject(progress)
													.getString("detailLabel"));
								} catch (Exception e) {
								}
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
							}

						};

						// Set the Listener
						seekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);

						// The listener is attached above, after setProgress, so the initial
						// position is not written back to preferences.
						row.addView(seekbar);
						row.addView(detailLabelTV);

						if (sett.has("detailLabel")) {
							TextView detailLabelTV2 = new TextView(this);
							detailLabelTV2.setText(sett
									.getString("detailLabel"));
							detailLabelTV2.setTextColor(Color.WHITE);
							row.addView(detailLabelTV2);
						}

						row.setPadding(10, 0, 10, 20);
						container.addView(row);

					} else {
						// other button tap etc
						String label = sett.getString("label");

						RelativeLayout row = new RelativeLayout(this);

						TextView labelTV = new TextView(this);
						RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						labelTV.setLayoutParams(labelParams);
						labelTV.setTextColor(Color.WHITE);
						labelTV.setText(label);
						labelTV.setTextSize(22);
						row.addView(labelTV);

						LinearLayout rowLL = new LinearLayout(this);
						rowLL.setOrientation(LinearLayout.VERTICAL);
						rowLL.addView(row);

						if (sett.has("detailLabel")) {
							TextView detailLabelTV = new TextView(this);
							detailLabelTV.setText(sett
									.getString("detailLabel"));
							rowLL.addView(detailLabelTV);
						}

						rowLL.setPadding(10, 0, 10, 20);
						container.addView(rowLL);
						rowLL.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								try {

									// Only "onTap" text containing "Tutorial" does anything; a
									// setting without "onTap" throws, and the empty catch makes
									// the tap do nothing.
									if (sett.getString("onTap").contains(
											"Tutorial")) {
										final Intent tutorialIntent = new Intent(
												ConfigurationActivity.this,
												MyWebView.class);

										// Request code 10 identifies this launch to
										// onActivityResult.
										startActivityForResult(tutorialIntent,
												10);
									}
								} catch (Exception e) {
								}

							}
						});
					}

				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only delegates, so a configuration change such as rotation does not rebuild the rows.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
