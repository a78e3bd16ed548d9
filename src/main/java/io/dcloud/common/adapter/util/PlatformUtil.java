package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class PlatformUtil {

	public static SharedPreferences getOrCreateBundle(String name) {
		return DeviceInfo.sApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The stored value, "" when there is none. */
	public static String getBundleData(String name, String key) {
		return getOrCreateBundle(name).getString(key, "");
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

	/** Calls a static method without arguments; null when the class or method is missing. */
	public static Object invokeMethod(String className, String method) {
		return invokeMethod(className, method, null, new Class[0], new Object[0]);
	}

	/** Calls a method by name on the object (null for a static method); null on any failure. */
	public static Object invokeMethod(String className, String method, Object obj, Class<?>[] types, Object[] args) {
		try {
			Method m = Class.forName(className).getMethod(method, types);
			return m.invoke(obj, args);
		} catch (Exception e) {
			Logger.d("PlatformUtil", className + "." + method + " : " + e);
			return null;
		}
	}

	/** Opens a file of the app's assets; null when it is missing. */
	public static InputStream getInputStream(String path, int type) {
		try {
			return DeviceInfo.sApplicationContext.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}
}
