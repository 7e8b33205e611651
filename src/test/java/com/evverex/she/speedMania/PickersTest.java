/*
 * Checks the screens the home opens for picking a warning, a speed limit, settings, the tutorial
 * and an avatar, and how each pick comes back to the home. A pick is found by the text in its row,
 * clicked, and checked in the preferences. It is then handed back with returnTo, so the home's
 * result handling runs as it would when the system returns. Pictures are compared by the colour of
 * their middle pixel.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest {

	TwoFastOneFurious home;

	@Before
	public void setUp() {
		AppDriver.newProcess();
		home = AppDriver.startHome();
	}

	@Test
	public void warningPickIsStoredAndShownOnHome() {
		AppDriver.<TextScrollingView>field(home, "currentWarningScrollingView").getView().performClick();
		Warning warning = AppDriver.follow(home, Warning.class);
		// Level 2 clicks the grandparent of the "Police" text, which is the row holding it; the
		// pick finishes the screen at once.
		AppDriver.row(warning, "Police", 2).performClick();
		assertTrue(warning.isFinishing());
		assertEquals("police", AppDriver.prefs().getWarningIcon());

		// The home updates its label and icon only once the result has been handed back.
		AppDriver.returnTo(home, warning);
		assertEquals("Police", AppDriver.label(home, "currentWarningScrollingView"));
		assertEquals(Color.rgb(30, 80, 230), AppDriver.colour(AppDriver.field(home, "imageWarning")));
	}

	@Test
	public void speedLimitPickIsStoredAndShownOnHome() {
		AppDriver.<View>field(home, "imageSpeedLimit").performClick();
		SpeedLimit limit = AppDriver.follow(home, SpeedLimit.class);
		AppDriver.row(limit, "50 km/h", 2).performClick();
		assertTrue(limit.isFinishing());
		assertEquals("limit50", AppDriver.prefs().getSpeedLimitIcon());

		AppDriver.returnTo(home, limit);
		assertEquals("50 km/h", AppDriver.label(home, "currentLimitScrollingView"));
		assertEquals(Color.rgb(255, 175, 175), AppDriver.colour(AppDriver.field(home, "imageSpeedLimit")));
	}

	@Test
	public void settingsStoreBoxesSliderAndOpenTheTutorial() {
		shadowOf(home).clickMenuItem(4);
		ConfigurationActivity settings = AppDriver.follow(home, ConfigurationActivity.class);

		// Level 1 gives the row holding the label; the row's second child is the checkbox.
		ViewGroup miles = (ViewGroup) AppDriver.row(settings, "Miles", 1);
		CheckBox box = (CheckBox) miles.getChildAt(1);
		box.performClick();
		assertTrue(AppDriver.prefs().getGenericBooleanPreferences("enabledMiles"));
		((View) miles.getParent()).performClick();
		assertEquals(false, box.isChecked());
		assertEquals(false, AppDriver.prefs().getGenericBooleanPreferences("enabledMiles"));

		ViewGroup area = (ViewGroup) AppDriver.row(settings, "Record area", 1);
		SeekBar slider = (SeekBar) area.getChildAt(1);
		// The slider starts at 3, the one-decimal area used in the driving tests. At 0 the hint
		// reports four decimals, matching the key precision that HomeTest expects.
		assertEquals(3, slider.getProgress());
		slider.setProgress(0);
		assertEquals(0, AppDriver.prefs().getGenericIntPreferences("slidePrecisionMap"));
		assertEquals("About 10 m\nCoordinates cut to 4 decimals", ((TextView) area.getChildAt(2)).getText().toString());

		AppDriver.row(settings, "Tutorial", 2).performClick();
		// The tutorial is started for a result, with request code 10.
		assertEquals(10, shadowOf(settings).peekNextStartedActivityForResult().requestCode);
		AppDriver.follow(settings, MyWebView.class);
	}

	@Test
	public void autoPostSettingsBumpTheSessionAndOthersDoNot() {
		shadowOf(home).clickMenuItem(4);
		ConfigurationActivity settings = AppDriver.follow(home, ConfigurationActivity.class);
		int session = AppDriver.prefs().getSessionId();
		((ViewGroup) AppDriver.row(settings, "Post on my wall", 1)).getChildAt(1).performClick();
		AppDriver.row(settings, "Post on the app wall", 2).performClick();
		assertEquals(session + 2, AppDriver.prefs().getSessionId());
		AppDriver.row(settings, "Privacy", 2).performClick();
		assertEquals(session + 2, AppDriver.prefs().getSessionId());
		assertTrue(AppDriver.prefs().getGenericBooleanPreferences("fbAutoPostWallApp"));
	}

	@Test
	public void tutorialShowsItsPageAndBackClosesWithItsResult() {
		MyWebView tutorial = org.robolectric.Robolectric.buildActivity(MyWebView.class).setup().get();
		ViewGroup content = tutorial.findViewById(android.R.id.content);
		WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The page is loaded from the app's files directory.
		assertEquals("file://" + tutorial.getFilesDir() + "/tutorial.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back is consumed, sets this result code and finishes the screen.
		assertEquals(52364, shadowOf(tutorial).getResultCode());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void avatarPickIsStoredAndHomeReloadsItsPicture() throws Exception {
		File files = home.getFilesDir();
		// The files directory must already hold motorbike.png, or the copy throws; the copy adds
		// the same picture under a name with a capital first letter.
		Files.copy(new File(files, "motorbike.png").toPath(), new File(files, "Motorbike.png").toPath());
		shadowOf(home).clickMenuItem(7);
		Avatar avatar = AppDriver.follow(home, Avatar.class);
		ViewGroup pumpkin = (ViewGroup) AppDriver.row(avatar, "Pumpkin", 2);
		// Pumpkin is the preselected avatar.
		assertTrue(((RadioButton) pumpkin.getChildAt(1)).isChecked());

		AppDriver.row(avatar, "Motorbike", 2).performClick();
		// Picking Motorbike stores index 1 and sets StaticVariable.avatar to its entry.
		assertEquals(1, AppDriver.prefs().getAvatar());
		assertEquals("Motorbike", StaticVariable.avatar.getString("label"));
		AppDriver.returnTo(home, avatar);
		// Pixel (16,16) of the lowercase file is the expected value for the middle pixel the
		// home's avatar image shows.
		int motorbike = BitmapFactory.decodeFile(files + "/motorbike.png").getPixel(16, 16);
		assertEquals(motorbike, AppDriver.colour(AppDriver.field(home, "imageViewAvatar")));
	}

	@Test
	public void brandLogoDownloadAsksShowsProgressAndToastsWhenTheServerIsUnreachable() {
		shadowOf(home).clickMenuItem(7);
		Avatar avatar = AppDriver.follow(home, Avatar.class);
		AppDriver.text(avatar.getWindow().getDecorView(), home.getString(R.string.downloadBrandsLogos)).performClick();
		assertEquals(home.getString(R.string.DisclaimerBrandLogos), shadowOf(AppDriver.dialog()).getMessage());
		// Accepting the disclaimer opens a progress dialog; with the server unreachable, the task
		// ends with a toast.
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(home.getString(R.string.downloadingBrandsLogos), shadowOf(AppDriver.dialog()).getMessage());
		AppDriver.finishTasks();
		assertEquals(home.getString(R.string.networkunreachable), ShadowToast.getTextOfLatestToast());
		// Three levels above the "Car" text is the list, which still has 8 children after the
		// failed download.
		ViewGroup list = (ViewGroup) AppDriver.row(avatar, "Car", 3);
		assertEquals(8, list.getChildCount());
	}

	@Test
	public void avatarDialogSetsTheChoiceAndOffersTheDownload() {
		ImageView picture = new ImageView(home);
		new AvatarChooser().chooser(home, picture);
		AlertDialog chooser = AppDriver.dialog();
		assertEquals("Avatar - what you drive", shadowOf(chooser).getTitle());
		// Item 2 stores avatar 2 and sets the given ImageView at once, with no result round-trip.
		shadowOf(chooser).clickOnItem(2);
		assertEquals(2, AppDriver.prefs().getAvatar());
		assertEquals(Color.rgb(200, 30, 30), AppDriver.colour(picture));

		new AvatarChooser().chooser(home, picture);
		// The neutral button leads to the download question, whose positive button starts the
		// download; after the failure the chooser dialog is shown again.
		AppDriver.press(AlertDialog.BUTTON_NEUTRAL);
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		AppDriver.finishTasks();
		assertEquals(home.getString(R.string.networkunreachable), ShadowToast.getTextOfLatestToast());
		assertEquals("Avatar - what you drive", shadowOf(AppDriver.dialog()).getTitle());
	}
}
