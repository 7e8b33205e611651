/*
 * Drives the start from the splash screen as a user meets it: the bundle unpacked into the files
 * directory, the disclaimer and its acceptance, the GPS-off prompt, the full-version link, and the
 * home labels under simulated fixes. Each test starts a new process after AppDriver.placeIsKnown,
 * so place lookups succeed. Each step is checked through the activity it starts, followed with
 * AppDriver.follow or read with AppDriver.started.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.evverex.she.speedMania.Halloween.StartingSplash;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as its user sees it: GPS on, the bundle unpacks, the disclaimer is accepted, the home
 * screen gets fixes at 20 m/s. Prints the home labels and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.GeocoderShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void setUp() {
		AppDriver.newProcess();
		AppDriver.placeIsKnown();
	}

	@Test
	public void startReachesHomeAndShowsSpeed() throws Exception {
		StartingSplash splash = AppDriver.startSplash();
		File files = splash.getFilesDir();
		assertTrue(new File(files, "ui.json").exists());
		assertTrue(new File(files, "TFOFSettings.json").exists());
		// A stored version other than this "1.0", such as the "0.9" in the bundle test, makes the
		// next start unpack again.
		assertEquals("1.0", ((TextView) splash.findViewById(com.evverex.she.speedMania.Halloween.R.id.version)).getText().toString());
		assertEquals(View.VISIBLE, splash.findViewById(com.evverex.she.speedMania.Halloween.R.id.webviewDisclaimer).getVisibility());

		// button1 accepts the disclaimer, which finishes the splash and starts the home screen.
		splash.findViewById(com.evverex.she.speedMania.Halloween.R.id.button1).performClick();
		assertTrue(splash.isFinishing());
		TwoFastOneFurious home = AppDriver.follow(splash, TwoFastOneFurious.class);

		// This is 20000 ms of fixes near Milan at 20 m/s, which is 72 km/h; the label patterns
		// below also accept 71.
		AppDriver.driveFor(20000, 45.4642035, 9.189982, 20f);

		String[][] labels = {{"speed", "speedScrollingView"}, {"max speed", "maxSpeedScrollingView"},
				{"place", "currentLocationScrollingView"}, {"warning", "currentWarningScrollingView"},
				{"limit", "currentLimitScrollingView"}, {"name", "facebookNameScrollingView"}};
		for (String[] label : labels) {
			System.out.println(label[0] + ": " + AppDriver.label(home, label[1]));
		}
		assertTrue(AppDriver.label(home, "speedScrollingView").matches(" 7[12]\u00a7"));
		assertTrue(AppDriver.label(home, "maxSpeedScrollingView").matches("7[12] \u00a7"));
		assertEquals("Springfield, 12345", AppDriver.label(home, "currentLocationScrollingView"));

		View root = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. mkdirs lets the write succeed where
		// target does not exist yet, and PNG, being lossless, ignores the quality of 100.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}

	@Test
	public void gpsOffAsksAndYesOpensTheLocationSettings() {
		AppDriver.gps(false);
		StartingSplash splash = AppDriver.startSplash();
		// With GPS off, the splash asks first, and the positive button starts the system location
		// settings.
		assertEquals(splash.getString(R.string.GPSDisabled), shadowOf(AppDriver.dialog()).getMessage());
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		AppDriver.gps(true);
		// GPS is turned on before the settings result comes back, so the splash goes on to fill
		// the disclaimer text.
		shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(((TextView) splash.findViewById(com.evverex.she.speedMania.Halloween.R.id.webviewDisclaimer)).getText().length() > 0);
	}

	@Test
	public void autoAcceptOpensHomeAtOnceAndFullVersionOpensTheMarket() {
		StartingSplash splash = AppDriver.startSplash();
		splash.findViewById(com.evverex.she.speedMania.Halloween.R.id.FullVersion).performClick();
		assertEquals("market://details?id=com.evverex.she.speedMania", AppDriver.started(splash));

		// With autoAcceptDisclaimer set, a new splash starts home at once and finishes without a
		// click.
		AppDriver.prefs().setGenericBooleanPreferences("autoAcceptDisclaimer", true);
		splash = AppDriver.startSplash();
		assertEquals(TwoFastOneFurious.class.getName(), AppDriver.started(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void bundleUnpacksWhenUiJsonIsMissingOrTheVersionChanged() throws Exception {
		File ui = new File(AppDriver.startSplash().getFilesDir(), "ui.json");
		// The edit shows whether a later start rewrites ui.json; with the version unchanged, the
		// edit stays.
		Files.writeString(ui.toPath(), "edited");
		AppDriver.startSplash();
		assertEquals("edited", Files.readString(ui.toPath()));

		AppDriver.prefs().setVersion("0.9");
		AppDriver.startSplash();
		// "contentWidth" is text from the bundled ui.json, so finding it means the file was
		// written again.
		assertTrue(Files.readString(ui.toPath()).contains("contentWidth"));

		ui.delete();
		// A missing ui.json is unpacked again whatever the stored version.
		AppDriver.startSplash();
		assertTrue(ui.exists());
	}
}
