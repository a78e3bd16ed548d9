/*
 * Writes debug lines to the Android log under separate download and stream tags.
 */
package io.dcloud.streamdownload.utils;

import android.util.Log;

public class LogUtils {
	public static void debugDownloadMsg(String msg) {
		Log.d("download_manager", msg);
	}

	public static void debugStreamMsg(String msg) {
		Log.d("stream_manager", msg);
	}
}
