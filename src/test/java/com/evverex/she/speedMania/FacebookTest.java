/*
 * Checks the Facebook account dialog, the timed sign-in and posting on a home screen reached
 * through the launcher. The geocoder shadow is installed but left without an answer, so places
 * fall back to coordinates. Posts are checked through the "SpeedMania" log, which MyLog.saveLog
 * writes and AppDriver.log reads back.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evverex.she.SQL.EngineSql;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.GeocoderShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {

	TwoFastOneFurious home;

	@Before
	public void setUp() {
		AppDriver.newProcess();
		home = AppDriver.startHome();
	}

	/**
	 * Tapping the name label opens a list dialog; its items are returned so a test can compare the
	 * actions on offer.
	 */
	private CharSequence[] openAccountDialog() {
		home.facebookNameScrollingView.getView().performClick();
		return shadowOf(AppDriver.dialog()).getItems();
	}

	@Test
	public void accountDialogOffersSignInSignedOutAndSignOutAndProfileSignedIn() {
		// Signed out, the dialog has two items. After item 1 signs in, the same position signs out
		// and a third item opens the profile.
		assertArrayEquals(new String[] {"App wall", "Sign in"}, openAccountDialog());
		shadowOf(AppDriver.dialog()).clickOnItem(0);
		assertEquals("http://m.facebook.com/stories.php?tab=app_YOUR_FACEBOOK_APP_ID", AppDriver.started(home));

		openAccountDialog();
		shadowOf(AppDriver.dialog()).clickOnItem(1);
		assertTrue(AppDriver.prefs().getFacebookAuthToken().length() > 0);

		assertArrayEquals(new String[] {"App wall", "Sign out", "My profile"}, openAccountDialog());
		shadowOf(AppDriver.dialog()).clickOnItem(2);
		assertEquals("http://m.facebook.com/", AppDriver.started(home));

		openAccountDialog();
		shadowOf(AppDriver.dialog()).clickOnItem(1);
		assertEquals("", AppDriver.prefs().getFacebookAuthToken());
		// Signing out restores the label's default text.
		assertEquals("facebook", home.facebookNameScrollingView.getText());
	}

	@Test
	public void signInAskedAfterFifteenSecondsStoresTokenFetchesNameAndWelcomesOnce() {
		int session = AppDriver.prefs().getSessionId();
		// At 14 s the token is still empty and one second later it is set, so the sign-in fires at
		// the 15 s mark; signing in also raises the session id by one.
		AppDriver.idle(14000);
		assertEquals("", AppDriver.prefs().getFacebookAuthToken());
		AppDriver.idle(1000);
		assertTrue(AppDriver.prefs().getFacebookAuthToken().length() > 0);
		assertEquals(session + 1, AppDriver.prefs().getSessionId());
		AppDriver.finishTasks();
		assertEquals("Local Driver", home.facebookNameScrollingView.getText());
		String welcome = "message=" + URLEncoder.encode(home.getString(R.string.Welcome));
		assertTrue(AppDriver.log().contains(welcome));

		// The log is cleared so the second sign-in is judged only on what it writes; the welcome
		// must not appear again.
		ShadowLog.clear();
		new FacebookNameLoginWall().autorizeFacebook(home, home.facebook);
		AppDriver.finishTasks();
		assertFalse(AppDriver.log().contains(welcome));
	}

	@Test
	public void autoPostSendsThisSessionsRecordsAndPutsThemBackWhenThePostFails() throws Exception {
		// Idling 16 s first makes sure the timed sign-in has happened before driving. With no
		// geocoder answer, the post names the coordinates key.
		AppDriver.idle(16000);
		AppDriver.driveFor(15000, 45.4642, 9.1899, 20f);
		String log = AppDriver.log();
		// The log should show the record marked published 2 while the post is sent and 0 after it
		// fails, which leaves the record among the unpublished rows.
		assertTrue(log.contains("runnablePostFacebook + setPublished: 45.4,9.1  2 "));
		assertTrue(log.contains(URLEncoder.encode("near city 45.464,9.189 with my Pumpkin")));
		assertTrue(log.contains("PostOnFacebook + setPublished: 45.4,9.1  0 "));
		assertEquals("45.4,9.1", EngineSql.getRecordNotPublished().getJSONObject(0).getString("stringKey"));
	}

	@Test
	public void failedPostPutsOnlyRecordPostsBackToUnpublished() throws Exception {
		AppDriver.prefs().setFacebookToken("token");
		EngineSql.insertRecord("45.1", "9.1", "45.1,9.1", "Springfield", "Springfield", "alert_off", "No Limit", false, 20.0, "Springfield");
		EngineSql.setPublished("45.1,9.1", "2");
		// The two runs differ only at indices 6 and 7. The test expects the "1","0" form to leave
		// published at 2, and the "0","1" form to reset it to 0 and clear posting.
		String[] manual = {"message", "ok", "fail", "45.1,9.1", "2026-12-16T10:00:00", "20.0", "1", "0", "No Limit", "alert_off"};
		home.new PostOnFacebook().execute(manual);
		AppDriver.finishTasks();
		assertEquals("2", EngineSql.getRecordWithIdFromAll(0).getString("published"));

		String[] record = manual.clone();
		record[6] = "0";
		record[7] = "1";
		home.new PostOnFacebook().execute(record);
		AppDriver.finishTasks();
		assertEquals("0", EngineSql.getRecordWithIdFromAll(0).getString("published"));
		assertFalse(home.posting);
	}
}
