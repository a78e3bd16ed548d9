/*
 * Stand-in for the Weex engine's page instance (the engine is a host this project does not hold):
 * it keeps the events its components fire, as "ref type data".
 */
package com.taobao.weex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
	private static int sNextId = 0;
	private final Context mContext;
	private final String mInstanceId = String.valueOf(++sNextId);
	public final List<String> firedEvents = new ArrayList<String>();

	public WXSDKInstance(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public String getInstanceId() {
		return mInstanceId;
	}

	public void fireEvent(String ref, String type, Map<String, Object> data) {
		firedEvents.add(ref + " " + type + (data != null ? " " + data : ""));
	}
}
