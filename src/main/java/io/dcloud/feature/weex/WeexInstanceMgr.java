package io.dcloud.feature.weex;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.common.DHInterface.IWebview;

import java.util.Map;
import java.util.WeakHashMap;

/** Which page of the runtime each Weex instance renders. */
public class WeexInstanceMgr {
	private static final WeexInstanceMgr sInstance = new WeexInstanceMgr();
	private final Map<WXSDKInstance, IWebview> mWebviews = new WeakHashMap<WXSDKInstance, IWebview>();

	public static WeexInstanceMgr self() {
		return sInstance;
	}

	/** The runtime tells which page the instance belongs to. */
	public synchronized void putWebview(WXSDKInstance instance, IWebview webview) {
		mWebviews.put(instance, webview);
	}

	public synchronized IWebview findWebview(WXSDKInstance instance) {
		return mWebviews.get(instance);
	}
}
