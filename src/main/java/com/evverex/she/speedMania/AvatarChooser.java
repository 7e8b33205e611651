/*
 * Offers the avatar choice as a single-choice dialog built from the first group of
 * TFOFAvatarChooser.json, with the saved index preselected. Picking an entry stores it in
 * StaticVariable.avatar and ConfigurationPreferences and shows its logo in the given ImageView. A
 * neutral button leads, after a disclaimer, to DownloadImage, which saves each logo into the files
 * directory and then shows the same builder again. The fields carry the context, directory,
 * labels, builder and progress dialog from chooser to the task, so chooser must run first.
 */
package com.evverex.she.speedMania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarChooser {

    private Context _context;
    private File dir;
    private String[] label;
    private AlertDialog.Builder builder;
    private ProgressDialog myProgressBar;

    public void chooser(final Context context, final ImageView imageView) {
        _context = context;
        dir = context.getFilesDir();
        try {
            String chooserString = FlashAccess.txtLoader(dir + "/TFOFAvatarChooser.json");

            JSONObject chooser = new JSONArray(chooserString).getJSONObject(0);

            // Both label and footer are required; if either is missing, getString throws, the
            // catch below swallows it and no dialog appears.
            String title = chooser.getString("label") + " - " + chooser.getString("footer");

            final JSONArray valuesJA = chooser.getJSONArray("values");
            label = new String[valuesJA.length()];
            String url[] = new String[valuesJA.length()];

            for (int i = 0; i < valuesJA.length(); i++) {
                label[i] = valuesJA.getJSONObject(i).getString("label");
                // Every entry must have a detailLabel, or getString throws and the whole chooser
                // is dropped.
                url[i] = valuesJA.getJSONObject(i).getString("detailLabel");
            }

            builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            // The preselected index comes from preferences, and which is the entry's position in
            // valuesJA.
            builder.setSingleChoiceItems(label, ConfigurationPreferences.getMe().getAvatar(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    try {
                        StaticVariable.avatar = valuesJA.getJSONObject(which);
                        // The logo is looked up by the entry's label; a missing or unreadable file
                        // makes decodeFile return null, and car.png is shown instead.
                        Bitmap bitmap = BitmapFactory.decodeFile(dir + "/" + StaticVariable.avatar.getString("label") + ".png");
                        if (bitmap == null) {
                            imageView.setImageBitmap(BitmapFactory.decodeFile(dir + "/" + "car.png"));
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                        dialog.dismiss();
                        ConfigurationPreferences.getMe().setAvatar(which);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });

            builder.setNeutralButton(_context.getString(R.string.downloadBrandsLogos), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(_context.getString(R.string.app_name));
                    builder.setMessage(_context.getString(R.string.DisclaimerBrandLogos));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The last two arguments make the dialog indeterminate and cancelable;
                            // cancelling stops the task between downloads.
                            myProgressBar = ProgressDialog.show(context, _context.getString(R.string.app_name), _context.getString(R.string.downloadingBrandsLogos), true, true);

                            final DownloadImage downloadImage = new DownloadImage();
                            downloadImage.execute(null, null);
                            myProgressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface arg0) {
                                    downloadImage.cancel(true);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(_context.getString(R.string.Annulla), null);
                    builder.show();
                }
            });

            builder.setNegativeButton(_context.getString(R.string.Annulla), null);
            builder.show();
        } catch (Exception e) {
            e.getMessage();
        }

    }

    class DownloadImage extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean error = false;

            // Uses the labels filled in by chooser, so this task depends on chooser having run.
            for (int i = 0; i < label.length; i++) {
                if (isCancelled()) {
                    return false;
                }
                // The label goes into the query unencoded, while the saved file uses the same raw
                // label so the item handler can find it.
                String url = "http://assets.example/2f1f/get.php?resource=brands/88x88/" + label[i] + ".png" + "&id=" + Library.uniqueIdentifierForInstall() + "&app=com.evverex.she.speed&model=" + Build.MODEL;
                JSONObject result = HttpDownloader.getAndSave(url, dir + "/" + label[i] + ".png", label[i]);

                if (result == null) {
                    error = true;
                }
            }
            // true means at least one download failed.
            return error;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (myProgressBar.isShowing()) {
                myProgressBar.dismiss();
            }
            if (result) {
                Toast.makeText(_context, _context.getString(R.string.networkunreachable), Toast.LENGTH_SHORT).show();
            }

            // Shows the chooser again from the kept builder; its item handler reads logo files
            // when tapped, so new downloads are picked up.
            builder.show();

        }
    }
}
