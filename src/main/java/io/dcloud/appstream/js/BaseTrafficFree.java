package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/** A free-traffic module of the stream feature: a carrier's offer to use apps without data cost. */
public abstract class BaseTrafficFree extends BaseFeature.BaseModule {
	public abstract void freetrafficRequest(IWebview webview, JSONArray args);

	public abstract void freetrafficBind(IWebview webview, JSONArray args);

	public abstract void freetrafficRelease(IWebview webview, JSONArray args);

	public abstract void freetrafficInfo(IWebview webview, JSONArray args);

	public abstract boolean freetrafficIsValid(IWebview webview, JSONArray args);

	/** Checks whether the carrier's interface changed and the module must be replaced. */
	public abstract void checkTrafficFreeInterface();
}
