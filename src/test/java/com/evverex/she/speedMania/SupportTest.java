/*
 * Covers helpers and state that outlive a single screen: Library.parseDate, the install identifier
 * kept in preferences, TextScrollingView's scrolling rhythm, and StaticVariable restored after the
 * process is recreated. Each test begins with a new process and AppDriver.openData.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	@Before
	public void setUp() {
		AppDriver.newProcess();
		AppDriver.openData();
	}

	@Test
	public void parseDateReadsTheStoredTimestampWhateverTheSeparators() {
		@SuppressWarnings("deprecation")
		Date expected = new Date(Date.UTC(2026 - 1900, 11, 16, 9, 5, 7));
		assertEquals(expected, Library.parseDate("2026-12-16 09:05:07"));
		assertEquals(expected, Library.parseDate("2026-12-16T09:05:07"));
		// Text with no time part fails with StringIndexOutOfBoundsException, and this test pins
		// that.
		try {
			Library.parseDate("2026-12-16");
			throw new AssertionError("a date without its time was read");
		} catch (StringIndexOutOfBoundsException expectedFailure) {
		}
	}

	@Test
	public void installIdIsThirtyTwoDigitsMadeOnceAndKept() {
		// No identifier is stored until the first call makes one; later calls return that same
		// stored value.
		assertNull(AppDriver.prefs().getUniqueIdentifier());
		String id = Library.uniqueIdentifierForInstall();
		assertTrue(id, id.matches("[0-9]{32}"));
		assertEquals(id, Library.uniqueIdentifierForInstall());
		assertEquals(id, AppDriver.prefs().getUniqueIdentifier());
	}

	@Test
	public void labelScrollsOnlyTextLongerThanItsWidth() {
		TextScrollingView label = new TextScrollingView("abc", AppDriver.context(), 540, 70, false, true);
		ViewGroup glyphs = (ViewGroup) label.getView();
		// "abc" fits the width, so its three glyph views stay and none is dropped.
		AppDriver.idle(3000);
		assertEquals(3, glyphs.getChildCount());

		label.setText("abcdefghijklm");
		// New text is laid out later: 2000 ms on, all 13 glyphs show, 2000 ms after that the first
		// is dropped, then one more goes every 500 ms.
		assertEquals(3, glyphs.getChildCount());
		AppDriver.idle(2000);
		assertEquals(13, glyphs.getChildCount());
		AppDriver.idle(2000);
		assertEquals(12, glyphs.getChildCount());
		AppDriver.idle(500);
		assertEquals(11, glyphs.getChildCount());

		// setWidth lays out the whole text again at once and restarts the 2000 ms pause before
		// scrolling.
		label.setWidth(540);
		assertEquals(13, glyphs.getChildCount());
		AppDriver.idle(2000);
		assertEquals(12, glyphs.getChildCount());

		// With the last argument false, the long text keeps all 13 glyphs.
		TextScrollingView still = new TextScrollingView("abcdefghijklm", AppDriver.context(), 540, 70, false, false);
		AppDriver.idle(3000);
		assertEquals(13, ((ViewGroup) still.getView()).getChildCount());
	}

	@Test
	public void recreationRestoresTheStaticState() throws Exception {
		StaticVariable._name = "Local Driver";
		StaticVariable.avatar = new JSONObject().put("label", "Van");
		StaticVariable.enabledMiles = true;
		StaticVariable.adsBanner = true;
		StaticVariable.limitedEdition = true;
		StaticVariable.bundleZip = 42;
		ActivityController<Warning> before = Robolectric.buildActivity(Warning.class).setup();
		Bundle saved = new Bundle();
		before.saveInstanceState(saved);

		AppDriver.newProcess();
		// This is zeroed after the new process, so only the restore can bring back 42.
		StaticVariable.bundleZip = 0;
		Robolectric.buildActivity(Warning.class).setup(saved);
		assertEquals("Local Driver", StaticVariable._name);
		assertEquals("Van", StaticVariable.avatar.getString("label"));
		assertTrue(StaticVariable.enabledMiles && StaticVariable.adsBanner && StaticVariable.limitedEdition);
		assertEquals(42, StaticVariable.bundleZip);
		// Restoring also points StaticVariable.configuration at the ConfigurationPreferences
		// singleton.
		assertSame(StaticVariable.configuration, ConfigurationPreferences.getMe());
		assertTrue(ConfigurationPreferences.getMe() != null);
	}
}
