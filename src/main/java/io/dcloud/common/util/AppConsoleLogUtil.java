package io.dcloud.common.util;

import android.util.Log;

/** The app's console: each line is logged, and handed to the watcher when one is set. */
public class AppConsoleLogUtil {
	public interface DCAPPLogWatcher {
		void i(String tag, String string);
	}

	private static DCAPPLogWatcher sWatcher;

	public static void setWatcher(DCAPPLogWatcher watcher) {
		sWatcher = watcher;
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		DCAPPLogWatcher watcher = sWatcher;
		if (watcher != null) {
			watcher.i(tag, msg);
		}
	}
}
