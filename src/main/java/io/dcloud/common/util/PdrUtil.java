package io.dcloud.common.util;

public class PdrUtil {
	/** True for null, an empty string and the text "null". */
	public static boolean isEmpty(Object s) {
		return s == null || s.toString().length() == 0 || "null".equals(s.toString());
	}
}
