/*
 * Keeps app-wide settings in static fields and copies them into and out of an Android Bundle, so
 * state written by saveState can be put back with restoreState. configuration and admobId are not
 * stored in the Bundle and keep their current values across a restore.
 */
package com.evverex.she.speedMania;

import android.os.Bundle;

import org.json.JSONObject;

public class StaticVariable {
	public static String appId = "YOUR_FACEBOOK_APP_ID";
	public static String _name = null;
	public static JSONObject avatar = null;
	public static boolean enabledMiles = false;
	public static ConfigurationPreferences configuration = null;
	public static boolean adsBanner = false;
	public static String admobId = null;
	public static int bundleZip = 0;
	public static boolean limitedEdition = false;
	public static Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putString("appId", appId);
		bundle.putString("_name", _name);
		// The avatar key is written only when an avatar exists, as its JSON text.
		if (avatar != null) {
			bundle.putString("avatar", avatar.toString());
		}
		bundle.putBoolean("enabledMiles", enabledMiles);
		bundle.putBoolean("adsBanner", adsBanner);
		bundle.putInt("bundleZip", bundleZip);
		bundle.putBoolean("limitedEdition", limitedEdition);

		return bundle;
	}

	public static void restoreState(Bundle savedInstanceState) {
		appId = savedInstanceState.getString("appId");
		_name = savedInstanceState.getString("_name");
		try {
			// If the stored string cannot be parsed, the exception is swallowed and avatar keeps
			// its previous value.
			avatar = new JSONObject(savedInstanceState.getString("avatar"));
		} catch (Exception e) {
		}
		enabledMiles = savedInstanceState.getBoolean("enabledMiles");
		adsBanner = savedInstanceState.getBoolean("adsBanner");
		bundleZip = savedInstanceState.getInt("bundleZip");
		limitedEdition = savedInstanceState.getBoolean("limitedEdition");

	}
}
