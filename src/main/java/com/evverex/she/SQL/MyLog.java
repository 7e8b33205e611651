package com.evverex.she.SQL;

import android.util.Log;

public class MyLog {

	/**
	 * Writes the message to Android's log, under the app's tag, with where it comes from.
	 */
	public static void saveLog(String message, String where) {
		Log.i("SpeedMania", where + ": " + message);
	}
}
