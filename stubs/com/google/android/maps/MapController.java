/*
 * Stand-in for the map library's controller: it keeps the zoom level it is given.
 */
package com.google.android.maps;

public class MapController {

	private int zoomLevel;

	public int setZoom(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		return zoomLevel;
	}
}
