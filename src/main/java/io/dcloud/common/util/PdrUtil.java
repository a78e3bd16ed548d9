package io.dcloud.common.util;

import android.graphics.Color;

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
}
