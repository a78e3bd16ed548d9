package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformUtil {

	public static SharedPreferences getOrCreateBundle(String name) {
		return DeviceInfo.sApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getBundleData(String name, String key) {
		return getOrCreateBundle(name).getString(key, null);
	}

	public static void setBundleData(String name, String key, String value) {
		getOrCreateBundle(name).edit().putString(key, value).commit();
	}

	public static void removeBundleData(String name, String key) {
		getOrCreateBundle(name).edit().remove(key).commit();
	}

	public static void clearBundle(String name) {
		getOrCreateBundle(name).edit().clear().commit();
	}
}
