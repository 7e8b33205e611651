/*
 * Exercises the Records screen over two stored records: its rows, sharing a tapped record,
 * deleting by long press, the menu's refresh and trash items, and the map. Each test starts a new
 * process and the home screen, then inserts Milan and then Rome. Position 0 therefore means Milan
 * and position 1 means Rome, both in the list adapter and in EngineSql.getRecordWithIdFromAll.
 */
package com.evverex.she.speedMania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.she.SQL.EngineSql;
import com.evverex.she.SQL.SqlBase;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Records sits behind the edition gate, so it is started directly after the app's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.GeocoderShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {

	Records records;
	ListView list;

	@Before
	public void setUp() {
		AppDriver.newProcess();
		AppDriver.startHome();
		// Speeds are in metres per second and rows show them times 3.6, so 20.0 gives 72 km/h and
		// 30.0 gives 108. The boolean, false for Milan and true for Rome, hides or shows the row's
		// logo.
		EngineSql.insertRecord("45.4642", "9.1899", "45.4,9.1", "Milan", "Milan, 20121", "alert_off", "No Limit", false, 20.0, "Milan, Duomo");
		EngineSql.insertRecord("41.9028", "12.4964", "41.9,12.4", "Rome", "Rome, 00184", "police", "limit50", true, 30.0, "Rome, Monti");
		String[] times = {"2026-01-01 10:00:00", "2026-01-02 10:00:00"};
		String[] keys = {"45.4,9.1", "41.9,12.4"};
		for (int i = 0; i < 2; i++) {
			// Overwrites each record's nowTime, found by its stringKey, with a fixed timestamp,
			// Milan's a day before Rome's.
			SqlBase.getMe().insertUpdateValues("records", new String[] {"nowTime"}, new String[] {times[i]}, "stringKey=?", new String[] {keys[i]});
		}
		records = Robolectric.buildActivity(Records.class).setup().get();
		list = AppDriver.field(records, "listView");
	}

	/**
	 * Child 0 of a row is the logo and child 1 is a group of TextViews: text 0 is the place label
	 * and text 1 the speed.
	 */
	private String text(ViewGroup row, int index) {
		return ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(index)).getText().toString();
	}

	@Test
	public void listShowsEachRecordsPlaceSpeedAndPublishedLogo() {
		assertEquals(2, list.getAdapter().getCount());
		ViewGroup milan = (ViewGroup) list.getAdapter().getView(0, null, list);
		ViewGroup rome = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals("Milan, 20121", text(milan, 0));
		assertEquals("72 km/h", text(milan, 1));
		assertEquals(View.INVISIBLE, milan.getChildAt(0).getVisibility());
		assertEquals("108 km/h", text(rome, 1));
		assertEquals(View.VISIBLE, rome.getChildAt(0).getVisibility());
	}

	@Test
	public void tapSharesOnceSignedInAndReportsTheUnreachableServer() throws Exception {
		// Position 1 is Rome; with no Facebook token stored, the tap only asks for a Facebook
		// connection.
		list.performItemClick(null, 1, 1);
		assertEquals(records.getString(R.string.ThisFeatureRequireFacebookConnection), shadowOf(AppDriver.dialog()).getMessage());

		AppDriver.prefs().setFacebookToken("token");
		list.performItemClick(null, 1, 1);
		assertEquals(records.getString(R.string.ShareOnFacebook), shadowOf(AppDriver.dialog()).getMessage());
		// Here the negative button goes on to the share. finishTasks runs its background work to
		// the end, which ends in the network-unreachable toast and leaves published at "0".
		AppDriver.press(AlertDialog.BUTTON_NEGATIVE);
		AppDriver.finishTasks();
		assertEquals(records.getString(R.string.networkunreachable), ShadowToast.getTextOfLatestToast());
		assertEquals("0", EngineSql.getRecordWithIdFromAll(1).getString("published"));
	}

	@Test
	public void longPressDropsThatRecord() throws Exception {
		// Long press on Milan; the confirm dialog's positive button deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, EngineSql.getRecordsCount());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("41.9,12.4", EngineSql.getRecordWithIdFromAll(0).getString("stringKey"));
	}

	@Test
	public void menuRefreshesPlaceNamesAndTrashesAll() throws Exception {
		RoboMenu menu = new RoboMenu(records);
		records.onPrepareOptionsMenu(menu);
		assertEquals(3, menu.size());

		// A postal code alone is not enough: until AppDriver.placeIsKnown, a refresh leaves
		// Milan's stored label as it was.
		AppDriver.GeocoderShadow.postalCode = "12345";
		shadowOf(records).clickMenuItem(1);
		AppDriver.finishTasks();
		assertEquals("Milan, 20121", EngineSql.getRecordWithIdFromAll(0).getString("label"));

		AppDriver.placeIsKnown();
		shadowOf(records).clickMenuItem(1);
		AppDriver.finishTasks();
		assertEquals("Springfield, 12345", EngineSql.getRecordWithIdFromAll(0).getString("label"));
		// The place cache key cuts each coordinate to three decimals without rounding, so
		// 45.4642,9.1899 becomes 45.464,9.189.
		assertEquals("Springfield, 12345", EngineSql.getGeocities("45.464,9.189"));

		shadowOf(records).clickMenuItem(2);
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, EngineSql.getRecordsCount());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(records.getString(R.string.RecordsTrashed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapFromTheMenuHasAMarkerPerRecordShowingPlaceAndSpeed() {
		RoboMenu menu = new RoboMenu(records);
		records.onPrepareOptionsMenu(menu);
		assertEquals(records.getString(R.string.ViewMap), menu.findItem(3).getTitle());
		shadowOf(records).clickMenuItem(3);
		MyMapActivity map = AppDriver.follow(records, MyMapActivity.class);

		MapView view = map.findViewById(R.id.mapview);
		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) view.getOverlays().get(0);
		assertEquals(2, markers.size());
		// The stub overlay takes a tap only where the millionths of a degree equal a marker's
		// exactly, so the point is Rome's stored coordinates scaled by 1E6 and cast to int.
		GeoPoint rome = new GeoPoint((int) (41.9028 * 1E6), (int) (12.4964 * 1E6));
		assertTrue(markers.onTap(rome, view));
		// The marker dialog shows the place label, two spaces, then the speed.
		assertEquals("Rome, 00184  108 km/h", shadowOf(AppDriver.dialog()).getMessage());

		// Menu item 3 on the map screen turns satellite view on.
		shadowOf(map).clickMenuItem(3);
		assertTrue(view.isSatellite());
	}
}
