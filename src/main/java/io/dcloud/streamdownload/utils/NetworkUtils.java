package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** Downloads the app page by page, as a stream. */
	public static final int DOWNLOAD_TYPE_STREAM = 0;
	/** Downloads the app's whole .wgt package at once. */
	public static final int DOWNLOAD_TYPE_PACKAGE = 1;

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** On WiFi an app of known size comes as one package; elsewhere it streams. */
	public static int getDownloadType(Context context, long appSize) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (appSize > 0 && info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			return DOWNLOAD_TYPE_PACKAGE;
		}
		return DOWNLOAD_TYPE_STREAM;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}
}
