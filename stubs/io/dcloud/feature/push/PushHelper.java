/*
 * Stand-in for the push helper that InvokeExecutorHelper.QHPushHelper reaches by reflection. The
 * push service itself is outside this project; this keeps what it was asked, so the app's calls
 * run and can be seen.
 */
package io.dcloud.feature.push;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PushHelper {
	public static final List<String> calls = new ArrayList<String>();

	public static void create(Context context) {
		calls.add("create");
	}

	public static void statisticStreamApp(String appid) {
		calls.add("statisticStreamApp " + appid);
	}

	/** Registers the app for push; answers whether there was an app to register. */
	public static Boolean registerApp(String appid, boolean silent) {
		calls.add("registerApp " + appid);
		return appid != null && !appid.isEmpty();
	}

	public static void checkAndPushMessage(Context context, Intent intent) {
		calls.add("checkAndPushMessage " + (intent != null ? intent.getAction() : null));
	}
}
