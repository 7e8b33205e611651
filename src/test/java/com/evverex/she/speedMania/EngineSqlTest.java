/*
 * Checks the records and geocities tables through EngineSql against a fresh Robolectric database.
 * Each test starts from reset statics and from data opened the way the app's start opens it. It
 * then writes rows with record, sometimes changes a single column directly through SqlBase, and
 * checks what EngineSql reads back. Rows are addressed by their stringKey text, so any string
 * works as a key here.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evverex.she.SQL.EngineSql;
import com.evverex.she.SQL.SqlBase;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineSqlTest {

	@Before
	public void setUp() {
		// newProcess and openData run before each test, so SqlBase.getMe and the preferences
		// belong to this test's context.
		AppDriver.newProcess();
		AppDriver.openData();
	}

	/**
	 * Every record shares the same place fields; only the key, speed and published flag vary
	 * between calls.
	 */
	private static void record(String key, double speed, boolean published) {
		EngineSql.insertRecord("45.1", "9.1", key, "Milan", "Milan, 20121", "alert_off", "No Limit", published, speed, "Milan, Duomo");
	}

	private static String column(String column, String key) {
		return SqlBase.getMe().selectStringFrom(column, "records", "stringKey=?", new String[] {key});
	}

	/**
	 * Goes through insertUpdateValues, which updates the row matched by the key; for a key with no
	 * row it would insert a row holding only nowTime.
	 */
	private static void nowTime(String key, String time) {
		SqlBase.getMe().insertUpdateValues("records", new String[] {"nowTime"}, new String[] {time}, "stringKey=?", new String[] {key});
	}

	@Test
	public void beatenRecordStaysOneRowWithTheNewSpeedAndItsFirstTime() {
		record("45.1,9.1", 10.0, false);
		// firstTime is overwritten with a fixed past value, so the later assertion can show that
		// the second insert keeps it instead of writing a new one.
		SqlBase.getMe().insertUpdateValues("records", new String[] {"firstTime"}, new String[] {"2020-01-01 00:00:00"}, "stringKey=?", new String[] {"45.1,9.1"});
		record("45.1,9.1", 12.5, false);
		assertEquals(1, EngineSql.getRecordsCount());
		assertEquals(12.5, EngineSql.getRecord("45.1,9.1"), 0);
		assertEquals("2020-01-01 00:00:00", column("firstTime", "45.1,9.1"));
		// A key with no row reads back as 0.0, not as null.
		assertEquals(0.0, EngineSql.getRecord("0.0,0.0"), 0);
	}

	@Test
	public void recordTimeIsWrittenInGmtLikeFirstTimeAndReadBackAsTheSameInstant() {
		TimeZone zone = TimeZone.getDefault();
		// In a zone five hours from GMT, a time written in local time would sit 18000000 ms from
		// now, far past the 2000 ms tolerance; a time written in GMT matches both firstTime and
		// the clock.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			long now = System.currentTimeMillis();
			record("45.1,9.1", 10.0, false);
			long stored = Library.parseDate(column("nowTime", "45.1,9.1")).getTime();
			assertEquals(Library.parseDate(column("firstTime", "45.1,9.1")).getTime(), stored, 2000);
			assertEquals(now, stored, 2000);
		} finally {
			// The default zone is shared by the whole process, so it is restored even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void notPublishedGivesOnlyThisSessionsRowsMarkedZero() throws Exception {
		record("old", 10.0, false);
		// Raising the session id moves "old" into an earlier session; "posted" is in the current
		// session but marked published, so only "mine" should remain.
		AppDriver.prefs().setSessionId(AppDriver.prefs().getSessionId() + 1);
		record("mine", 11.0, false);
		record("posted", 12.0, true);
		JSONArray rows = EngineSql.getRecordNotPublished();
		assertEquals(1, rows.length());
		assertEquals("mine", rows.getJSONObject(0).getString("stringKey"));
		// The speed comes back as the text of the stored double, so 11.0 gives "11.0".
		assertEquals("11.0", rows.getJSONObject(0).getString("speed"));
	}

	@Test
	public void recordsAreWalkedInNowTimeOrder() throws Exception {
		String[] keys = {"b", "c", "a"};
		// The rows are inserted as b, c, a, but nowTime puts c (January) before a (February)
		// before b (March), so a walk in time order spells "cab".
		String[] times = {"2026-03-01 10:00:00", "2026-01-01 10:00:00", "2026-02-01 10:00:00"};
		for (int i = 0; i < keys.length; i++) {
			record(keys[i], 10.0, false);
			nowTime(keys[i], times[i]);
		}
		String walk = "";
		for (int i = 0; i < EngineSql.getRecordsCount(); i++) {
			walk += EngineSql.getRecordWithIdFromAll(i).getString("stringKey");
		}
		assertEquals("cab", walk);
		// Index 3 is one past the three rows and yields null.
		assertNull(EngineSql.getRecordWithIdFromAll(3));
	}

	@Test
	public void publishedAndLocationUpdatesChangeOnlyTheirColumns() throws Exception {
		record("45.1,9.1", 10.0, false);
		// Only published, label, city and addressBook should change; speed, warning and latitude
		// keep the values record wrote.
		EngineSql.setPublished("45.1,9.1", "1");
		EngineSql.updateLocationOfRecord("45.1,9.1", "Rome", "Rome, 00184", "Rome, Monti");
		JSONObject row = EngineSql.getRecordWithIdFromAll(0);
		assertEquals("1", row.getString("published"));
		assertEquals("Rome, 00184", row.getString("label"));
		assertEquals("Rome", row.getString("city"));
		assertEquals("Rome, Monti", row.getString("addressBook"));
		assertEquals("10.0", row.getString("speed"));
		assertEquals("alert_off", row.getString("warning"));
		assertEquals("45.1", row.getString("latitude"));
	}

	@Test
	public void removeDropsOneRecordAndTruncateAllLeavingTheTableUsable() {
		record("a", 10.0, false);
		record("b", 11.0, false);
		EngineSql.removeRecord("a");
		assertEquals(1, EngineSql.getRecordsCount());
		assertEquals(0.0, EngineSql.getRecord("a"), 0);
		// Truncation must leave the table in place, because the next record has to insert and read
		// back.
		EngineSql.truncateRecords();
		assertEquals(0, EngineSql.getRecordsCount());
		record("c", 9.0, false);
		assertEquals(9.0, EngineSql.getRecord("c"), 0);
	}

	@Test
	public void geocitiesAreWrittenOncePerKeyAndReadBack() {
		EngineSql.insertGeocities("45.464", "9.189", "45.464,9.189", "Milan", "Milan, 20121", "Milan, Duomo");
		// The same key is written again with new names; the second values replace the first and
		// the table still holds a single row.
		EngineSql.insertGeocities("45.464", "9.189", "45.464,9.189", "Milano", "Milano, 20121", "Milano, Duomo");
		assertEquals("Milano, 20121", EngineSql.getGeocities("45.464,9.189"));
		assertEquals("Milano", EngineSql.getGeocitiesLocality("45.464,9.189"));
		assertEquals("Milano, Duomo", EngineSql.getGeocitiesAddressBook("45.464,9.189"));
		assertEquals(1, SqlBase.getMe().countRow("geocities", null, null, null));
		assertNull(EngineSql.getGeocities("0.000,0.000"));
	}
}
