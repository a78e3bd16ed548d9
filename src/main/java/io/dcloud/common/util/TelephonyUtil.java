package io.dcloud.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtil {
	/** The device id, or "" when the phone state may not be read. */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm != null ? tm.getDeviceId() : null;
			return imei != null ? imei : "";
		} catch (SecurityException e) {
			return "";
		}
	}
}
