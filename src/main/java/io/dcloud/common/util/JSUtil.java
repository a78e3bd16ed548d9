package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/** Answers a page's call: runs its callback in the page with a status and a message. */
public class JSUtil {
	public static final int OK = 1;
	public static final int ERROR = 9;

	public static void execCallback(IWebview webview, String callbackId, Object message, int status, boolean isJson,
			boolean keepCallback) {
		if (webview == null) {
			return;
		}
		String msg = isJson || message instanceof JSONObject ? String.valueOf(message) : JSONObject.quote(String.valueOf(message));
		webview.evalJS("window.__JSBridge__.execCallback(" + JSONObject.quote(callbackId) + "," + msg + ","
				+ status + "," + keepCallback + ");");
	}
}
