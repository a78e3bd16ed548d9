/*
 * Stand-in for the Weex engine's bridge: it keeps the style heights components set, by instance
 * and ref.
 */
package com.taobao.weex.bridge;

import java.util.HashMap;
import java.util.Map;

public class WXBridgeManager {
	private static final WXBridgeManager sInstance = new WXBridgeManager();
	private final Map<String, Float> mHeights = new HashMap<String, Float>();

	public static WXBridgeManager getInstance() {
		return sInstance;
	}

	public synchronized void setStyleHeight(String instanceId, String ref, float height) {
		mHeights.put(instanceId + "/" + ref, height);
	}

	public synchronized Float getStyleHeight(String instanceId, String ref) {
		return mHeights.get(instanceId + "/" + ref);
	}
}
