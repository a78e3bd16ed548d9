package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import io.dcloud.common.adapter.io.DHFile;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdrUtil {
	/** A colour such as "#RRGGBB"; -1 when there is none or it does not parse. */
	public static int stringToColor(String color) {
		if (isEmpty(color)) {
			return -1;
		}
		try {
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/** True for a path on the device (absolute); false for a path inside the app's assets. */
	public static boolean isDeviceRootDir(String path) {
		return path != null && (path.startsWith("/") || path.startsWith("file://"));
	}

	/** True for null, an empty string and the text "null". */
	public static boolean isEmpty(Object s) {
		return s == null || s.toString().length() == 0 || "null".equals(s.toString());
	}

	/**
	 * The app's manifest at the path (for a bundled app, a path in the assets is read from there);
	 * null when it is missing or not JSON.
	 */
	public static JSONObject getConfigData(Context context, String appid, String path, boolean isRes) {
		try {
			byte[] data;
			if (isRes && !isDeviceRootDir(path)) {
				InputStream in = context.getAssets().open(path);
				data = IOUtil.getBytes(in);
			} else {
				data = DHFile.readAll(path);
			}
			return data != null ? new JSONObject(new String(data, "UTF-8")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The orientation the manifest asks for ("screenOrientation", a value or a list): portrait,
	 * landscape, or the user's choice when it allows both.
	 */
	public static int getConfigOrientation(JSONObject config) throws JSONException {
		Object value = config.get("screenOrientation");
		String all = value instanceof JSONArray ? ((JSONArray) value).join(",") : String.valueOf(value);
		boolean portrait = all.contains("portrait");
		boolean landscape = all.contains("landscape");
		if (portrait && !landscape) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		if (landscape && !portrait) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return ActivityInfo.SCREEN_ORIENTATION_USER;
	}
}
