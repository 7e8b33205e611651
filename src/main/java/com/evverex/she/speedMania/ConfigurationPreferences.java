/*
 * Stores the app's settings as named values in the private SharedPreferences file "Conf". The
 * first instance constructed is saved in StaticVariable.configuration, and the rest of the app
 * reaches it through getMe(), which returns null until a constructor has run. Each setter opens an
 * editor, writes one key and commits it synchronously before returning. Getters supply fixed
 * defaults for missing keys, so callers never see an absent value except for the unique
 * identifier.
 */
package com.evverex.she.speedMania;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationPreferences {

	SharedPreferences preferences;

	/**
	 * A later instance still reads and writes the same "Conf" file but does not replace the shared
	 * one returned by getMe().
	 */
	public ConfigurationPreferences(Context ctx) {
		if (StaticVariable.configuration == null) {
			StaticVariable.configuration = this;
		}
		preferences = ctx.getSharedPreferences("Conf", Context.MODE_PRIVATE);
	}

	public static ConfigurationPreferences getMe() {
		return StaticVariable.configuration;
	}

	public boolean getFirstConnection() {
		// Defaults to true until setFirstConnection stores false; nothing here sets it back to
		// true.
		boolean first = preferences.getBoolean("FirstConnection", true);
		return first;
	}

	public void setFirstConnection() {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putBoolean("FirstConnection", false);
		preferences_editor.commit();
	}
	
	public String getFacebookAuthToken() {
		// An empty string means no token is stored; FacebookNameLoginWall tests the length to tell
		// signed-in from signed-out, and sign-out stores "".
		return preferences.getString("facebookAuthToken", "");
	}

	public void setFacebookToken(String facebookAuthToken) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("facebookAuthToken", facebookAuthToken);
		preferences_editor.commit();
	}

	public int getAvatar() {
		return preferences.getInt("avatar", 0);
	}

	public void setAvatar(int avatar) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putInt("avatar", avatar);
		preferences_editor.commit();
	}
	
	public boolean getGenericBooleanPreferences(String preferenceName) {
		// Boolean settings whose key was never saved read as false.
		return preferences.getBoolean(preferenceName, false);
	}
	
	public void setGenericBooleanPreferences(String preferenceName, boolean value) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putBoolean(preferenceName, value);
		preferences_editor.commit();
	}
	
	public int getGenericIntPreferences(String preferenceName) {
		// Integer settings whose key was never saved read as 2, which ConfigurationActivity uses
		// as a slider position.
		return preferences.getInt(preferenceName,2 );
	}
	
	public void setGenericIntPreferences(String preferenceName, int value) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putInt(preferenceName, value);
		preferences_editor.commit();
	}
		
	
	public String getFacebookName() {
		return preferences.getString("facebookName", "");
	}

	public void setFacebookName(String facebookName) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("facebookName", facebookName);
		preferences_editor.commit();
	}
	
	public void setWarningLabel(String label) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("warningLabel", label);
		preferences_editor.commit();
	}
	
	public void setWarningIcon(String icon) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("warningIcon", icon);
		preferences_editor.commit();
	}	
	public String getWarningLabel() {
		return preferences.getString("warningLabel", "");
	}

	public String getWarningIcon() {
		return preferences.getString("warningIcon", "");
	}

	public void setSpeedLimitLabel(String label) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("SpeedLimitLabel", label);
		preferences_editor.commit();
	}
	
	public void setSpeedLimitIcon(String icon) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("SpeedLimitIcon", icon);
		preferences_editor.commit();
	}
	
	public String getSpeedLimitLabel() {
		return preferences.getString("SpeedLimitLabel", "");
	}

	public String getSpeedLimitIcon() {
		return preferences.getString("SpeedLimitIcon", "");
	}
	
	public int getSessionId() {
		// Starts at 0 when never saved; callers read it, increment it and write it back to record
		// a change in Facebook or auto-post state.
		return preferences.getInt("SessionId", 0);
	}
	
	public void setSessionId(int sessionId) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putInt("SessionId", sessionId);
		preferences_editor.commit();
	}
	
	public String getVersion() {
		return preferences.getString("Version", "");
	}
	
	public void setVersion(String version) {
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("Version", version);
		preferences_editor.commit();
	}
	
	public boolean getGranSasso(){
		// Works like the first-connection flag: true until the setter stores false, with no way
		// here to reset it.
		return preferences.getBoolean("GranSasso", true);
	}
	
	public void setGranSasso(){
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putBoolean("GranSasso", false);
		preferences_editor.commit();
	}
	
	public String getUniqueIdentifier(){
		// Unlike the other string getters, this returns null rather than "" when no identifier has
		// been saved.
		return preferences.getString("UniqueIdentifier", null);
	}
	
	public void setUniqueIdentifier(String UniqueIdentifier){
		SharedPreferences.Editor preferences_editor = preferences.edit();
		preferences_editor.putString("UniqueIdentifier",UniqueIdentifier);
		preferences_editor.commit();
	}
}
