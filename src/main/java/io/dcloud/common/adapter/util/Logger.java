/*
 * Thin wrappers over android.util.Log at the debug, info and error levels, using a default tag
 * when none is given; initLogger does nothing.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";

	public static void initLogger(Context context) {
	}

	public static void d(String msg) {
		// String.valueOf makes a null message log as the text "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
