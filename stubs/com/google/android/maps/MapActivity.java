/*
 * Stand-in for the map library's activity base class; the map renderer is not rebuilt here.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
