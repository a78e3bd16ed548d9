/*
 * Holds the application context for reading the manifest's meta-data, and also gives it to
 * DeviceInfo when DeviceInfo has none.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidResources {
	public static Context sContext = null;

	public static void initAndroidResources(Context context) {
		sContext = context.getApplicationContext();
		if (DeviceInfo.sApplicationContext == null) {
			DeviceInfo.sApplicationContext = sContext;
		}
	}

	/** Reads a meta-data value of the application from the manifest; null when absent. */
	public static String getMetaValue(String key) {
		// Falls back to DeviceInfo's context, so a lookup still works if initAndroidResources was
		// never called.
		Context context = sContext != null ? sContext : DeviceInfo.sApplicationContext;
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			Object value = meta != null ? meta.get(key) : null;
			// Values that are not strings come back as text, so an integer 5 becomes "5".
			return value != null ? String.valueOf(value) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
