/*
 * Shows a scrollable list of avatars read from TFOFAvatarChooser.json in the app's files
 * directory, with a header per group and a row per entry holding an icon, a label and a radio
 * button. Tapping a row or its button stores the entry in StaticVariable.avatar and its index in
 * ConfigurationPreferences, sets a result and closes the activity. A button at the top shows a
 * disclaimer and then starts DownloadImage. That task saves a logo PNG for each entry of the first
 * group into the files directory, with myProgressBar showing progress. When it finishes, the list
 * is cleared and init builds it again so the new icons appear.
 */
package com.evverex.she.speedMania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Avatar extends BaseActivity {

    /**
     * The vertical container inside the scroll view; init appends to it, and onPostExecute empties
     * it before calling init again.
     */
    private LinearLayout _linearLayout;
    /**
     * Holds only buttons that have been clicked, not every button built; the click handler
     * unchecks all of them before adding the current one.
     */
    Vector<RadioButton> radioButtonVector;
    /**
     * Every entry's JSON in build order across all groups; it is only appended to here.
     */
    private Vector<JSONObject> rowCell;
    JSONArray groups;
    /**
     * Shared with DownloadImage; it is created and shown before the task starts, because
     * onProgressUpdate and onPostExecute use it.
     */
    private ProgressDialog myProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setPadding(0, 5, 0, 0);

        setContentView(scrollView);
        _linearLayout = new LinearLayout(this);
        _linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(_linearLayout);

        // The scroll view must already hold _linearLayout, because init adds all rows to it.
        init();
    }

    /**
     * Runs from onCreate and again after a download, so it must build every view from scratch. Any
     * read or JSON error ends the loop silently, leaving only the views already added.
     */
    void init() {
        Button downloadBrandImage = new Button(Avatar.this);
        _linearLayout.addView(downloadBrandImage);
        downloadBrandImage.setText(getString(R.string.downloadBrandsLogos));
        downloadBrandImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Avatar.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(Avatar.this.getString(R.string.DisclaimerBrandLogos));
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        myProgressBar = new ProgressDialog(Avatar.this);
                        myProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        myProgressBar.setMessage(Avatar.this.getString(R.string.downloadingBrandsLogos));
                        myProgressBar.setCancelable(true);
                        myProgressBar.show();
                        myProgressBar.setProgress(0);
                        final DownloadImage downloadImage = new DownloadImage();
                        // The task is started before the cancel listener is set. Cancelling calls
                        // cancel(true), and doInBackground checks isCancelled before each
                        // download. A cancelled AsyncTask skips onPostExecute, so the list is not
                        // rebuilt.
                        downloadImage.execute(null, null);
                        myProgressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface arg0) {
                                downloadImage.cancel(true);
                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.Annulla), null);
                builder.show();
            }
        });
        radioButtonVector = new Vector<RadioButton>();

        rowCell = new Vector<JSONObject>();

        File dir = getFilesDir();
        // The whole chooser file is read as one JSON array of groups, each with a label, an
        // optional footer and a values array.
        String jsonAppSetup = FlashAccess.txtLoader(dir + "/" + "TFOFAvatarChooser.json");
        try {
            groups = new JSONArray(jsonAppSetup);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);

                /* Create and add Header */
                String tmpLab = group.getString("label");
                // An empty group label skips the header, but the group's rows are still added.
                if (tmpLab.length() > 0) {
                    View view = View.inflate(this, R.layout.list_separator, null);
                    TextView textView = (TextView) view.findViewById(R.id.list_header_title);
                    // A footer is appended in parentheses after three spaces; label "Cars" with
                    // footer "2" shows "Cars   (2)".
                    if (group.has("footer") && group.getString("footer").length() > 0) {
                        tmpLab += "   (" + group.getString("footer") + ")";
                    }
                    textView.setText(tmpLab);
                    _linearLayout.addView(textView);
                }

                JSONArray setts = group.getJSONArray("values");
                for (int j = 0; j < setts.length(); j++) {
                    final JSONObject sett = setts.getJSONObject(j);

                    rowCell.add(sett);

                    /* Adding elements to the LinearLayout */
                    RelativeLayout row = new RelativeLayout(this);
                    LinearLayout rowLL = new LinearLayout(this);
                    rowLL.setOrientation(LinearLayout.HORIZONTAL);
                    final String label = sett.getString("label");

                    ImageView icon = new ImageView(this);

                    // Every icon is 88 by 88 pixels over a tileAvatar.png background, so rows line
                    // up whether or not a logo exists.
                    ViewGroup.LayoutParams paramsIcon = new ViewGroup.LayoutParams(88, 88);
                    icon.setLayoutParams(paramsIcon);
                    icon.setBackgroundDrawable(Drawable.createFromPath(dir + "/" + "tileAvatar" + ".png"));

                    File avatarIcon = new File(dir + "/" + label + ".png");
                    Drawable d = Drawable.createFromPath(dir + "/" + sett.optString("icon") + ".png");
                    if (d == null) {

                        /* Fall back to the downloaded image named after the brand label */
                        d = Drawable.createFromPath(avatarIcon.getAbsolutePath());
                    }


                    // INVISIBLE still takes up its 88-pixel space, unlike GONE, so labels stay
                    // aligned when no image could be loaded.
                    if (d == null) {
                        icon.setVisibility(View.INVISIBLE);
                    } else {
                        icon.setImageDrawable(d);
                    }
                    TextView labelTV = new TextView(this);
                    labelTV.setText(label);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    labelTV.setLayoutParams(layoutParams);
                    labelTV.setPadding(19, 23, 0, 0);
                    labelTV.setTextSize(22);

                    rowLL.addView(icon);
                    rowLL.addView(labelTV);
                    row.addView(rowLL);

                    final RadioButton radioButton = new RadioButton(this);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    radioButton.setLayoutParams(lp);

                    // j counts within the current group, so with several groups the saved index
                    // checks the same position in each; a saved 2 checks the third row of every
                    // group.
                    if (j == ConfigurationPreferences.getMe().getAvatar()) {
                        radioButton.setChecked(true);
                    }

                    final int position = j;

                    View.OnClickListener onClickListener = new View.OnClickListener() {

                        public void onClick(View v) {
                            if (!radioButtonVector.isEmpty()) {
                                for (int i = 0; i < radioButtonVector.size(); i++) {
                                    radioButtonVector.get(i).setChecked(false);
                                }
                            }
                            // A tap on the row itself checks the button here, while a tap on the
                            // button checks it by itself.
                            if (v instanceof RelativeLayout) {
                                radioButton.setChecked(true);
                            }
                            radioButtonVector.add(radioButton);
                            StaticVariable.avatar = sett;
                            // The stored index is the position within the entry's group, matching
                            // the comparison used when rows are built.
                            ConfigurationPreferences.getMe().setAvatar(position);
                            setResult(2147877);
                            finish();
                        }
                    };
                    radioButton.setOnClickListener(onClickListener);
                    row.addView(radioButton);
                    row.setOnClickListener(onClickListener);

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

    class DownloadImage extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set on the background thread before publishProgress(-10) and read on the UI thread when
         * that update arrives.
         */
        int max;

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress[0] == -10) {
                myProgressBar.setMax(max);
            } else {
                // Other values are the index of the download just finished, so with 5 entries the
                // bar moves through 0 to 4 against a maximum of 5.
                myProgressBar.setProgress(progress[0]);
            }
        }

        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean error = false;
            File dir = getFilesDir();
            String chooserString = FlashAccess.txtLoader(dir + "/TFOFAvatarChooser.json");
            try {
                // Only the first group's entries are downloaded, unlike init, which shows every
                // group.
                JSONObject chooser = new JSONArray(chooserString).getJSONObject(0);

                final JSONArray valuesJA = chooser.getJSONArray("values");
                String[] label = new String[valuesJA.length()];
                max = valuesJA.length();
                // -10 tells onProgressUpdate to set the maximum
                publishProgress(-10);

                for (int i = 0; i < valuesJA.length(); i++) {
                    label[i] = valuesJA.getJSONObject(i).getString("label");
                }

                // Cancellation is checked only between downloads, so one already in progress runs
                // to its end.
                for (int i = 0; i < label.length; i++) {
                    if (isCancelled()) {
                        return false;
                    }
                    // URLEncoder turns spaces into "+", which is replaced with %20 for the URL
                    // path, so "Big Car" becomes "Big%20Car". The file is saved under the raw
                    // label, which is the name init's fallback looks for.
                    String labelEncoded = URLEncoder.encode(label[i]).replace("+", "%20");
                    String url = "http://assets.example/2f1f/app/com.evverex.she.speed/model/" + Build.MODEL + "/id/" + Library.uniqueIdentifierForInstall() + "/resource/brands/88x88/" + labelEncoded + ".png";
                    JSONObject result = HttpDownloader.getAndSave(url, dir + "/" + label[i] + ".png", label[i]);
                    publishProgress(i);

                    // A failed download marks an error but the loop continues with the next label.
                    if (result == null) {
                        error = true;
                    }
                }
            } catch (Exception e) {
                error = true;
            }
            // true means at least one download or the JSON read failed, which is why onPostExecute
            // shows the network toast on true.
            return error;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if it is still showing.
            if (myProgressBar.isShowing()) {
                myProgressBar.dismiss();
            }
            if (result) {
                Toast.makeText(Avatar.this, Avatar.this.getString(R.string.networkunreachable), Toast.LENGTH_SHORT).show();
            }
            // Clearing before init stops the rebuilt rows from being added below the old ones.
            _linearLayout.removeAllViews();
            init();
        }
    }
}
