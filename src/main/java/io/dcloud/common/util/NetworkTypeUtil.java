/*
 * Reduces the active network to one of four codes: none, Wi-Fi, mobile or unknown.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeUtil {
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_NONE = 1;
	public static final int NETWORK_TYPE_WIFI = 3;
	public static final int NETWORK_TYPE_MOBILE = 4;

	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// No active network, a missing service, or a network not yet connected all give none.
		if (info == null || !info.isConnected()) {
			return NETWORK_TYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_TYPE_WIFI;
		}
		// Any other connected type gives unknown (0).
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_TYPE_MOBILE : NETWORK_TYPE_UNKNOWN;
	}
}
