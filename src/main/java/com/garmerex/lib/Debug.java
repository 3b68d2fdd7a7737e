package com.garmerex.lib;

import android.util.Log;

/**
 * Debug output switch: logs any values while debug mode is on.
 */
public class Debug {
	private static final String TAG = "Debug";
	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	/**
	 * Logs the values joined by ", "; null values print as "null".
	 */
	public static void out(Object... values) {
		if (!sDebugMode) return;

		StringBuilder text = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) text.append(", ");
			text.append(String.valueOf(values[i]));
		}
		Log.d(TAG, text.toString());
	}
}
