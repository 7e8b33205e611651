/*
 * Map screen that puts one marker for each stored record from EngineSql, at the record's latitude
 * and longitude, with its label and its speed shown in km/h or mph. onCreate loads every record
 * once into the inner overlay, and tapping a marker shows an alert with its label and speed. The
 * options menu only toggles satellite view.
 */
package com.evverex.she.speedMania;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evverex.she.SQL.EngineSql;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyMapActivity extends MapActivity {
	
	private MapView mapview;
	private static final int SATELITE=3; // Voce di menu per il cambio di vista della Mappa (satellite)
	
    /**
     * Speed is read as metres per second: 3.6 converts to km/h and 2.236936 to mph, truncated
     * toward zero. For example, 10 gives 36 km/h or 22 mph. A speed of -0.3 truncates to -1 km/h
     * and is shown as 0 km/h.
     */
    String convertSpeedToUserUnit(double speed){
    	String tmp = null;
    	if(!StaticVariable.enabledMiles)
    		tmp = ((int)(speed*3.6))+" km/h";
    	else
    		tmp = ((int)(speed*2.236936))+" mph";
    	if(tmp.contains("-1"))
    		tmp = tmp.replace("-1", "0");
    	return tmp;
    }
	
	@Override
	protected boolean isRouteDisplayed() {return false;}

	/* Create the menu items */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt on each prepare, so the single item is never added twice.
		menu.clear();
		menu.add(0, SATELITE,  125, "Satellite");
		return true;
	}

	/* Handles item selections */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SATELITE:
				if(mapview.isSatellite())mapview.setSatellite(false);
				else mapview.setSatellite(true);
				break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);

		mapview = (MapView)findViewById(R.id.mapview);
		mapview.setBuiltInZoomControls(true);
		List<Overlay> mapOverlays = mapview.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.map_marker);
		CustomItemizedOverlay itemizedoverlay = new CustomItemizedOverlay(drawable, this);
		// Records are fetched by index 0 to count-1. A missing latitude or longitude, a missing
		// speed (optString gives an empty string) or an unparsable number throws, and the empty
		// catch skips that record.
		int max = EngineSql.getRecordsCount();
		for(int i=0;i<max;i++){
			JSONObject record;
			try {
				record = EngineSql.getRecordWithIdFromAll(i);
				
				double lat = Double.parseDouble(record.getString("latitude"));
				double lon = Double.parseDouble(record.getString("longitude"));
				double speed = Double.parseDouble(record.optString("speed"));
				
				String speedText = convertSpeedToUserUnit(speed);
				
				// GeoPoint takes integer microdegrees, so 45.123456 becomes 45123456.
				lat = lat * 1E6;
				lon = lon * 1E6;
				GeoPoint point = new GeoPoint((int)lat,(int)lon);

				OverlayItem overlayitem = new OverlayItem(point, record.optString("label"), speedText);
				itemizedoverlay.addOverlay(overlayitem);
			} catch (Exception e) {}
		}
		mapOverlays.add(itemizedoverlay);

		MapController myMC = mapview.getController();
		// Only the zoom is set; no centre is given.
		myMC.setZoom(10);
	}

	class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		Context _context;

		public CustomItemizedOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom anchors the marker's bottom centre on the point.
			super(boundCenterBottom(defaultMarker));
			_context = context;
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate must follow each add so the overlay reads size and createItem again.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		protected boolean onTap(int index) {
			OverlayItem item = mOverlays.get(index);
			// The title is the record label and the snippet is the converted speed text.
			Library.securedAlert(MyMapActivity.this,item.getTitle()+"  "+item.getSnippet());
			return true;
		}
	}
}
