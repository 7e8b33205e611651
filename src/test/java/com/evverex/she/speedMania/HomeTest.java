/*
 * Checks the home screen reached from the launcher: its layout, the speed and record logic fed by
 * simulated GPS fixes, the place label and its geocoder cache, settings read at start, menus and
 * taps. Before each test the statics are reset and the geocoder is set to answer Springfield,
 * 12345, Main Street, unless the test changes those fields itself. driveFor pushes a fix every 250
 * ms and then lets queued tasks finish, so assertions after it see the settled state.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evverex.she.SQL.EngineSql;
import com.google.ads.AdView;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.GeocoderShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Before
	public void setUp() {
		AppDriver.newProcess();
		AppDriver.placeIsKnown();
	}

	@Test
	public void homeIsBuiltFromUiJsonUnderTheBannerWithHelpForFiveSeconds() {
		TwoFastOneFurious home = AppDriver.startHome();
		for (String name : new String[] {"facebookNameScrollingView", "currentLocationScrollingView", "currentWarningScrollingView",
				"currentLimitScrollingView", "maxSpeedScrollingView", "speedScrollingView", "chartScrollingView",
				"imageWarning", "imageSpeedLimit", "imageViewAvatar"}) {
			assertNotNull(name, AppDriver.field(home, name));
		}
		View help = AppDriver.field(home, "imgTutorial");
		ViewGroup column = (ViewGroup) ((ViewGroup) help.getParent()).getChildAt(0);
		// The banner is the first child of the column that sits first in the help image's parent.
		assertTrue(column.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, help.getVisibility());
		AppDriver.idle(5000);
		assertEquals(View.GONE, help.getVisibility());
		// No fix has arrived yet, so the place label still holds its waiting text.
		assertEquals("Please Wait", AppDriver.label(home, "currentLocationScrollingView"));
	}

	@Test
	public void shownSpeedRampsToTheAverageAndTheAreaRecordIsSavedOnlyWhenBeaten() {
		TwoFastOneFurious home = AppDriver.startHome();
		AppDriver.driveFor(3000, 45.4642, 9.1899, 20f);
		int shown = Integer.parseInt(AppDriver.label(home, "speedScrollingView").replace("\u00a7", "").trim());
		assertTrue("ramping, not jumping: " + shown, shown > 0 && shown < 71);

		AppDriver.driveFor(8000, 45.4642, 9.1899, 20f);
		// At the default precision the area key cuts 45.4642 to 45.4 and 9.1899 to 9.1; rounding
		// would have given 45.5.
		double record = EngineSql.getRecord("45.4,9.1");
		assertEquals(20, record, 0.3);

		// 5 m/s is 18 km/h, so the label may read 17 or 18 while it ramps down. The record stays
		// at the faster speed, and the maximum label shows it in whole km/h, so 20 m/s gives 72.
		AppDriver.driveFor(6000, 45.4642, 9.1899, 5f);
		assertTrue(AppDriver.label(home, "speedScrollingView").matches(" 1[78]\u00a7"));
		assertEquals(record, EngineSql.getRecord("45.4,9.1"), 0);
		assertEquals((int) (record * 3.6) + " \u00a7", AppDriver.label(home, "maxSpeedScrollingView"));

		// The faster pass at 30 m/s beats the stored record and replaces it.
		AppDriver.driveFor(8000, 45.4642, 9.1899, 30f);
		assertEquals(30, EngineSql.getRecord("45.4,9.1"), 0.3);
	}

	@Test
	public void destroyedHomeStopsItsLoopsAndItsScrollingLabels() {
		AppDriver.GeocoderShadow.locality = "North Springfield";
		// The splash button is pressed, but the home is built with a controller instead of being
		// followed, so the test can pause, stop and destroy it.
		AppDriver.startSplash().findViewById(com.evverex.she.speedMania.Halloween.R.id.button1).performClick();
		ActivityController<TwoFastOneFurious> controller = Robolectric.buildActivity(TwoFastOneFurious.class).setup();
		AppDriver.driveFor(3000, 45.4642, 9.1899, 20f);
		TextScrollingView place = AppDriver.field(controller.get(), "currentLocationScrollingView");
		// While the home is alive, the place label's scrolling runnable is queued on its handler.
		assertTrue(place._handler.hasCallbacks(place.runnable));

		controller.pause().stop().destroy();
		AppDriver.idle(20000);
		// After destruction and 20 s of idling, nothing is left scheduled on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void areaKeyKeepsAsManyDecimalsAsThePrecisionSays() {
		TwoFastOneFurious home = AppDriver.startHome();
		String[] keys = {"45.1234,9.1000", "45.123,9.100", "45.12,9.10", "45.1,9.1", "45,9"};
		// Precision 0 keeps four decimals and each step drops one, down to none at 4. Shorter
		// values are padded, so 9.1 becomes 9.1000.
		for (int precision = 0; precision < keys.length; precision++) {
			AppDriver.prefs().setGenericIntPreferences("slidePrecisionMap", precision);
			assertEquals(keys[precision], home.createStringkey("45.123456", "9.1"));
		}
		// The test expects values out of range to fall back: -1 gives two decimals and 7 gives
		// one.
		AppDriver.prefs().setGenericIntPreferences("slidePrecisionMap", -1);
		assertEquals("45.12,9.00", home.createStringkey("45.123456", "9"));
		AppDriver.prefs().setGenericIntPreferences("slidePrecisionMap", 7);
		assertEquals("45.1,9.1", home.createStringkey("45.123456", "9.1"));
	}

	@Test
	public void chartBarIsTheSpeedInSixteenthsOfTheTripMaximum() {
		TwoFastOneFurious home = AppDriver.startHome();
		AppDriver.idle(2000);
		TextScrollingView chart = AppDriver.field(home, "chartScrollingView");
		// Expected bars for each pair: 21 of 32 is 10.5 sixteenths, shown as #10; 32 of 32 would
		// be 16, but the bar stops at #14; a zero maximum gives #14 for any speed above zero and
		// #0 for zero.
		double[][] maxAndSpeed = {{32, 0}, {32, 21}, {32, 32}, {0, 0}, {0, 5}};
		String[] bars = {"#0", "#10", "#14", "#0", "#14"};
		for (int i = 0; i < bars.length; i++) {
			home.absoluteMaxSpeed = maxAndSpeed[i][0];
			AppDriver.set(home, "rampingSpeed", maxAndSpeed[i][1]);
			home.runnableChart.run();
			assertEquals(bars[i], chart._chartValue.lastElement());
		}
	}

	@Test
	public void settingsForUnitsScreenAndLabelsApplyOnTheHomeScreen() {
		// The preferences are stored before startHome, so the home reads them as it starts.
		AppDriver.prefs().setGenericBooleanPreferences("enabledMiles", true);
		AppDriver.prefs().setGenericBooleanPreferences("fullScreen", true);
		AppDriver.prefs().setGenericBooleanPreferences("disableDim", true);
		AppDriver.prefs().setGenericBooleanPreferences("textNotScroll", true);
		TwoFastOneFurious home = AppDriver.startHome();
		// Speeds are in m/s: 10 m/s is 22.37 mph, shown as 22, or 36 km/h; a negative speed shows
		// as 0.
		assertEquals(22, home.convertSpeedToUserUnit(10));
		assertEquals(0, home.convertSpeedToUserUnit(-3));
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(AppDriver.<View>field(home, "absoluteLayout").getKeepScreenOn());
		assertFalse(AppDriver.<Boolean>field(AppDriver.field(home, "currentLocationScrollingView"), "_scrolable"));

		// Changing the static alone switches the unit, so the conversion reads
		// StaticVariable.enabledMiles at each call, not the stored preference.
		StaticVariable.enabledMiles = false;
		assertEquals(36, home.convertSpeedToUserUnit(10));
	}

	@Test
	public void placeLabelShowsTheGeocodedCityAndReusesItsCache() {
		TwoFastOneFurious home = AppDriver.startHome();
		AppDriver.driveFor(3000, 45.4642, 9.1899, 0f);
		assertEquals("Springfield, 12345", AppDriver.label(home, "currentLocationScrollingView"));
		// The geocities key cuts coordinates to three decimals, so 9.1899 becomes 9.189.
		assertEquals("Springfield, Main Street", EngineSql.getGeocitiesAddressBook("45.464,9.189"));

		// The geocoder now answers differently, yet the label keeps Springfield, because that key
		// already has a cached row.
		AppDriver.GeocoderShadow.locality = "Shelbyville";
		AppDriver.driveFor(10000, 45.4642, 9.1899, 0f);
		assertEquals("Springfield, 12345", AppDriver.label(home, "currentLocationScrollingView"));
	}

	@Test
	public void privacyShowsTheAddressAndNoPlaceShowsTheCoordinates() {
		// With privacy on, the label shows the address book entry, city and street, instead of
		// city and postal code.
		AppDriver.prefs().setGenericBooleanPreferences("privacy", true);
		TwoFastOneFurious home = AppDriver.startHome();
		AppDriver.driveFor(3000, 45.4642, 9.1899, 0f);
		assertEquals("Springfield, Main Street", AppDriver.label(home, "currentLocationScrollingView"));

		AppDriver.GeocoderShadow.locality = null;
		// With no geocoder answer, the label falls back to the coordinates cut to three decimals,
		// and nothing is cached for that key.
		AppDriver.driveFor(10000, 44.1234567, 8.2512345, 0f);
		assertEquals("44.123,8.251", AppDriver.label(home, "currentLocationScrollingView"));
		assertNull(EngineSql.getGeocities("44.123,8.251"));
	}

	@Test
	public void menuAndTapsOpenTheirScreensAndBackAsksFirst() {
		TwoFastOneFurious home = AppDriver.startHome();
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		String titles = "";
		for (int i = 0; i < menu.size(); i++) {
			titles += menu.getItem(i).getTitle() + ";";
		}
		assertEquals("Warning;Speedlimit;Settings;Avatar;Facebook account;", titles);

		// Menu item ids are paired by index with the screen each should start; id 8 opens the
		// Facebook dialog instead.
		int[] items = {1, 2, 4, 7};
		Class<?>[] screens = {Warning.class, SpeedLimit.class, ConfigurationActivity.class, Avatar.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(home).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), AppDriver.started(home));
		}
		shadowOf(home).clickMenuItem(8);
		assertEquals("Facebook", shadowOf(AppDriver.dialog()).getTitle());

		View[] taps = {AppDriver.<TextScrollingView>field(home, "currentWarningScrollingView").getView(),
				AppDriver.field(home, "imageWarning"),
				AppDriver.<TextScrollingView>field(home, "currentLimitScrollingView").getView(),
				AppDriver.field(home, "imageSpeedLimit")};
		// The warning label and its image both open Warning; the limit label and its image both
		// open SpeedLimit.
		Class<?>[] tapped = {Warning.class, Warning.class, SpeedLimit.class, SpeedLimit.class};
		for (int i = 0; i < taps.length; i++) {
			taps[i].performClick();
			assertEquals(tapped[i].getName(), AppDriver.started(home));
		}

		// Back is consumed and answered with an exit question; the activity keeps running until
		// that question is confirmed.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(home.getString(R.string.WantExit), shadowOf(AppDriver.dialog()).getMessage());
		assertFalse(home.isFinishing());
	}

	@Test
	public void placeLabelTapPostsTheLocationOnceSignedIn() throws Exception {
		TwoFastOneFurious home = AppDriver.startHome();
		AppDriver.driveFor(3000, 45.4642, 9.1899, 0f);
		View place = AppDriver.<TextScrollingView>field(home, "currentLocationScrollingView").getView();

		// Signed out, the tap only explains that Facebook is needed; with a token it asks first,
		// and the positive button posts the geocoded place.
		place.performClick();
		assertEquals(home.getString(R.string.ThisFeatureRequireFacebookConnection), shadowOf(AppDriver.dialog()).getMessage());

		AppDriver.prefs().setFacebookToken("token");
		place.performClick();
		assertEquals(home.getString(R.string.DoYouWantToPostLocation), shadowOf(AppDriver.dialog()).getMessage());
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		AppDriver.finishTasks();
		assertTrue(AppDriver.log().contains("message=" + URLEncoder.encode("I'm in Springfield, 12345 with my Pumpkin.")));
	}
}
