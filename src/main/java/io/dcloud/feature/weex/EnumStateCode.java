/*
 * Lists the answer codes of the mini-program calls: 0 for success, negative numbers for each
 * failure. obtainMap turns a code into the {code, msg} map that pages read.
 */
package io.dcloud.feature.weex;

import java.util.HashMap;
import java.util.Map;

/** The codes that the mini-program calls answer with. */
public enum EnumStateCode {
	SUCCESS_NO_BODY(0, "success"),
	FAIL_BY_UNKNOWN_ERROR(-1, "unknown error"),
	FAIL_BY_INVALID_PARAMETER(-2, "invalid parameter"),
	FAIL_BY_NO_RESOURCE_EXIST(-3, "mini program is not installed"),
	FAIL_BY_MP_IS_NOT_RUNNING(-4, "mini program is not running"),
	FAIL_BY_NO_MESSAGE_LISTENER_RECEIVED(-5, "no listener received the event");

	private final int code;
	private final String desc;

	EnumStateCode(int code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	/** The answer as a page reads it: {code, msg}. */
	public static Map<String, Object> obtainMap(EnumStateCode state) {
		// Each call builds a new map, so a caller may add keys to it without affecting other
		// answers.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", state.code);
		map.put("msg", state.desc);
		return map;
	}
}
