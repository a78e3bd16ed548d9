package io.dcloud.common.util;

import java.util.HashMap;

/** Each app's status: 0 when nothing runs for it, 2 while it is downloaded or started. */
public class AppStatus {
	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}

	public static synchronized int getAppStatus(String appid) {
		Integer status = sStatus.get(appid);
		return status != null ? status : 0;
	}
}
