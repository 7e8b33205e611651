/*
 * Stand-in for the map library's overlay: something drawn over the map that can take a tap.
 */
package com.google.android.maps;

public abstract class Overlay {

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
