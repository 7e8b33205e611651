/*
 * Splash activity that shows a two-page switcher (splash, then disclaimer), resets a set of fixed
 * preferences, records the app version and bumps a session counter, then initialises the database.
 * A background task then copies and unzips the bundle if needed, and when it finishes, checkGPS
 * either asks the user to enable GPS or schedules startHome. startHome opens the main activity
 * directly, or shows the disclaimer page first. Returning from location settings with request code
 * 10 re-checks GPS and then continues to startHome or quits.
 */
package com.evverex.she.speedMania.Halloween;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evverex.she.SQL.EngineSql;
import com.evverex.she.SQL.SqlBase;
import com.evverex.she.speedMania.BaseActivity;
import com.evverex.she.speedMania.ConfigurationPreferences;
import com.evverex.she.speedMania.Library;
import com.evverex.she.speedMania.StaticVariable;
import com.evverex.she.speedMania.TwoFastOneFurious;

import java.io.File;
import java.util.Date;

public class StartingSplash extends BaseActivity {

	/**
	 * Child 0 is the splash layout and child 1 the disclaimer; startHome calls showNext to move
	 * from the first to the second.
	 */
	private ViewSwitcher viewSwitcher;
	private long startTime;
	/**
	 * Set when the stored version is empty or differs from the installed one; UnzipArchive reads
	 * it to re-extract even when ui.json already exists.
	 */
	private boolean unzip=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		viewSwitcher = new ViewSwitcher(this);
		//View inflate
		viewSwitcher.addView(View.inflate(this, R.layout.startingsplash, null));
		//Disclaimer
		viewSwitcher.addView(View.inflate(this, R.layout.disclaimer, null));

		setContentView(viewSwitcher);
		new ConfigurationPreferences(this);

		// Read before setVersion below overwrites it, so this holds the previous launch's version.
		String precVersion=ConfigurationPreferences.getMe().getVersion();
		
		// Baseline for the minimum one-second splash time enforced in checkGPS.
		startTime = new Date().getTime();

		//Fixed preferences
		StaticVariable.bundleZip=R.raw.bundle;
		StaticVariable.adsBanner=true;
		StaticVariable.admobId="YOUR_ADMOB_PUBLISHER_ID";
		StaticVariable.limitedEdition=true;
		
		// These values are written on every launch, replacing whatever was stored before.
		ConfigurationPreferences.getMe().setFacebookToken("");
		ConfigurationPreferences.getMe().setAvatar(5);
		ConfigurationPreferences.getMe().setGenericIntPreferences("slidePrecisionMap",3);
		ConfigurationPreferences.getMe().setGenericBooleanPreferences("fbAutoPost", true);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName=pinfo.versionName;
			TextView tv=(TextView)findViewById(R.id.version);
			tv.setText(versionName);
			// An empty stored version means first run; for example, stored "1.0" with installed
			// "1.1" also sets unzip.
			if(precVersion.length()<1)
			{
				unzip=true;
				
			}
			else if(precVersion.equals(versionName)==false)
			{
				unzip=true;
			}
			ConfigurationPreferences.getMe().setVersion(versionName);
		} catch (Exception e) {
			e.getMessage();
		}
		new SqlBase(this);
		EngineSql.initDb();
		// Counter rises by one each time this activity is created.
		int i = ConfigurationPreferences.getMe().getSessionId();
		i++;
		ConfigurationPreferences.getMe().setSessionId(i);

		// Extraction runs off the UI thread; the GPS check waits for it through onPostExecute.
		new UnzipArchive().execute(null, null);
	}

	/**
	 * Goes straight to the main activity when autoAcceptDisclaimer is true, otherwise shows the
	 * disclaimer page and wires its two buttons; both paths finish this activity.
	 */
	void startHome() {
		boolean acceptDisclaimer = ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("autoAcceptDisclaimer");
		if (acceptDisclaimer) {
			Intent mainIntent = new Intent(StartingSplash.this,
					TwoFastOneFurious.class);
			startActivity(mainIntent);
			finish();
		} else {
			viewSwitcher.showNext();
			String disclaimer = "WE ARE NOT RESPONSIBLE OR LIABLE FOR ANY SPECIAL, INCIDENTAL, CONSEQUENTIAL, PUNITIVE OR OTHER INDIRECT DAMAGES THAT RESULT FROM THE USE OF OR THE INABILITY TO USE OF THIS APPLICATION.\n\n"
					+ "Please drive CAREFULLY and follow the law of your country.\n\n"
					+ "THIS VERSION OF SPEED MANIA IS \"LITE\" HALLOWEEN VERSION: FACEBOOK POSTING IS MANDATORY\n\n"
					+ "This application does NOT send any data stored locally to servers.\n\n"
					+ "You can enable by YOURSELF facebook wall posting.";
			TextView tv = (TextView) findViewById(R.id.webviewDisclaimer);
			tv.setText(disclaimer);
			Button bu = (Button) findViewById(R.id.button1);
			bu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent mainIntent = new Intent(StartingSplash.this,
							TwoFastOneFurious.class);
					startActivity(mainIntent);
					finish();
				}
			});
			// Opens the store listing instead of the main activity, then finishes.
			Button buFull = (Button) findViewById(R.id.FullVersion);
			buFull.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent mainIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.evverex.she.speedMania"));

					startActivity(mainIntent);
					finish();
				}
			});

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 10 is the request code used when launching location settings from the no-GPS
		// dialog.
		switch (requestCode) {
		case 10:
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// gps still disabled, quit
				// The user came back without enabling GPS, so the app ends.
				System.exit(0);
			} else {
				startHome();
			}
			break;
		}
	}

	/**
	 * Returns true when the enable-GPS dialog was shown and false when startHome was scheduled.
	 */
	private boolean checkGPS() {
		boolean dialogShown = true;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// gps
			// disabled, ask
			// user to
			// enable gps
			buildAlertMessageNoGps();
			dialogShown = true;
		} else {
			long endTime = new Date().getTime();
			long msec = endTime - startTime;
			// Pads the splash to one second: if 300 ms have passed since onCreate, startHome runs
			// after 700 ms; past one second the delay is clamped to 0.
			long toStart = 1000 - msec;
			if (toStart < 0)
				toStart = 0;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startHome();
				}
			}, toStart);
			dialogShown = false;
		}
		return dialogShown;
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.GPSDisabled));
		// Not cancelable, so the user must choose: Yes opens location settings for result 10, No
		// exits the process.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						final Intent settingsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(settingsIntent, 10);
					}
				});
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
						System.exit(0);
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Decides whether to extract the bundle into the app's files directory, using ui.json there as
	 * the marker of a previous extraction.
	 */
	class UnzipArchive extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean uiJsonFound=false;
			File dir = StartingSplash.this.getFilesDir();
			String[] fileNames=dir.list();
			if(fileNames!=null)
			{
				if(fileNames.length>0)
				{
					for(int i=0;i<fileNames.length;i++)
					{
						// Exact name match; a null or empty listing leaves uiJsonFound false and
						// forces extraction.
						if(fileNames[i].contentEquals("ui.json"))
						{
							uiJsonFound=true;
							break;
						}
					}
				}
			}
			// Extract when the marker is missing, or when it exists but the version changed.
			if (!uiJsonFound) {
				
				Library.copyToInternalMemory(StartingSplash.this);

				Library.unzip(StartingSplash.this,
						"bundle.zip");
			}
			else
			{
				if(unzip)
				{
					Library.copyToInternalMemory(StartingSplash.this);
					Library.unzip(StartingSplash.this,
							"bundle.zip");
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after extraction, so dialogs and the delayed startHome are
			// posted from there.
			checkGPS();
		}
	}
}
