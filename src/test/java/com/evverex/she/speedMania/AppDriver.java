package com.evverex.she.speedMania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evverex.she.SQL.EngineSql;
import com.evverex.she.SQL.SqlBase;
import com.evverex.she.speedMania.Halloween.StartingSplash;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Drives the app as its user does, and holds what the tests share. */
public class AppDriver {

	/** The geocoding service, answering what the test set: a locality and postal code, a postal code alone, or nothing. */
	@Implements(Geocoder.class)
	public static class GeocoderShadow {
		public static String locality;
		public static String postalCode;
		public static String thoroughfare;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> answer = new ArrayList<Address>();
			if (locality != null || postalCode != null) {
				Address address = new Address(Locale.getDefault());
				address.setLocality(locality);
				address.setPostalCode(postalCode);
				address.setThoroughfare(thoroughfare);
				answer.add(address);
			}
			return answer;
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new process: the app's statics as the class loader leaves them, GPS on, no geocoder answer. */
	public static void newProcess() {
		StaticVariable.configuration = null;
		StaticVariable.avatar = null;
		StaticVariable._name = null;
		StaticVariable.enabledMiles = false;
		StaticVariable.adsBanner = false;
		StaticVariable.limitedEdition = false;
		GeocoderShadow.locality = null;
		GeocoderShadow.postalCode = null;
		GeocoderShadow.thoroughfare = null;
		gps(true);
	}

	/** The geocoder finds Springfield, 12345, Main Street. */
	public static void placeIsKnown() {
		GeocoderShadow.locality = "Springfield";
		GeocoderShadow.postalCode = "12345";
		GeocoderShadow.thoroughfare = "Main Street";
	}

	public static void gps(boolean on) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	static LocationManager locationManager() {
		return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Waits for every queued AsyncTask, then runs what they posted to the main thread. */
	public static void finishTasks() {
		for (int i = 0; i < 3; i++) {
			FutureTask<Void> marker = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			try {
				marker.get(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the launcher and waits until the bundle is unpacked and GPS was checked. */
	public static StartingSplash startSplash() {
		StartingSplash splash = Robolectric.buildActivity(StartingSplash.class).setup().get();
		finishTasks();
		idle(1000);
		return splash;
	}

	/** Starts the activity that the given one started last, as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("did not start " + expected.getSimpleName() + ": " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands what the picked screen set as its result back to the screen that started it. */
	public static void returnTo(Activity caller, Activity picked) {
		shadowOf(caller).receiveResult(picked.getIntent(), shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
	}

	/** The colour in the middle of the picture an ImageView shows. */
	public static int colour(android.widget.ImageView view) {
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** From the launcher through the disclaimer's Accept to the home screen. */
	public static TwoFastOneFurious startHome() {
		StartingSplash splash = startSplash();
		splash.findViewById(com.evverex.she.speedMania.Halloween.R.id.button1).performClick();
		return follow(splash, TwoFastOneFurious.class);
	}

	/** The preferences and database as the start makes them, for a screen started directly. */
	public static void openData() {
		new ConfigurationPreferences(context());
		new SqlBase(context());
		EngineSql.initDb();
	}

	public static void drive(double latitude, double longitude, float speed, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
	}

	/** Fixes every 250 ms for the given time, at one place and speed. */
	public static void driveFor(long millis, double latitude, double longitude, float speed) {
		for (long t = 0; t < millis; t += 250) {
			drive(latitude, longitude, speed, 10);
			idle(250);
		}
		finishTasks();
	}

	/** The first TextView below root that shows exactly this text. */
	public static TextView text(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row a text stands in: the parent that level steps up from it. */
	public static View row(Activity activity, String text, int level) {
		View view = text(activity.getWindow().getDecorView(), text);
		for (int i = 0; i < level; i++) {
			view = (View) view.getParent();
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static ConfigurationPreferences prefs() {
		return ConfigurationPreferences.getMe() != null ? ConfigurationPreferences.getMe() : new ConfigurationPreferences(context());
	}

	/** What the app wrote to its log. */
	public static String log() {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeedMania")) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	public static String label(TwoFastOneFurious home, String name) {
		return AppDriver.<TextScrollingView>field(home, name).getText();
	}
}
