package io.dcloud.feature.oauth;

import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the OAuth framework's services. A page calls a service with its callback id first
 * and its options second; the answer goes back to that page's callback.
 */
public class BaseOAuthService {
	public String id;
	public String description;
	/** True when the login runs in native screens rather than in a page. */
	public boolean nativeClient = false;
	protected Context mContext;
	protected IWebview mLoginWebViewImpl;
	protected String mLoginCallbackId;
	protected IWebview mPreLoginWebViewImpl;
	protected String mPreLoginCallbackId;
	/** The result of the last login, as makeResultJson reports it. */
	protected JSONObject authResult;

	public void init(Context context) {
		mContext = context;
	}

	public void initAuthOptions(JSONObject options) {
	}

	public void preLogin(IWebview pWebViewImpl, JSONArray pJsArgs) {
		mPreLoginWebViewImpl = pWebViewImpl;
		mPreLoginCallbackId = pJsArgs.optString(0);
	}

	/** Keeps the page and its callback, then applies the options it gave. */
	public void login(IWebview pWebViewImpl, JSONArray pJsArgs) {
		mLoginWebViewImpl = pWebViewImpl;
		mLoginCallbackId = pJsArgs.optString(0);
		JSONObject options = pJsArgs.optJSONObject(1);
		initAuthOptions(options != null ? options : new JSONObject());
	}

	public void closeAuthView(IWebview pwebview, JSONArray pJsArgs) {
	}

	public boolean getCheckBoxState() {
		return false;
	}

	protected void onPreLoginFinished(JSONObject result, boolean isSuccess) {
		JSUtil.execCallback(mPreLoginWebViewImpl, mPreLoginCallbackId, result, isSuccess ? JSUtil.OK : JSUtil.ERROR, true, false);
	}

	protected void onLoginFinished(JSONObject result, boolean isSuccess) {
		JSUtil.execCallback(mLoginWebViewImpl, mLoginCallbackId, result, isSuccess ? JSUtil.OK : JSUtil.ERROR, true, false);
	}

	public JSONObject getErrorJsonbject(int code, String msg) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", code);
			error.put("message", msg);
		} catch (JSONException e) {
		}
		return error;
	}

	/** The service's answer: its id and the auth result. */
	public JSONObject makeResultJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("id", id);
			result.put("authResult", authResult != null ? authResult : new JSONObject());
		} catch (JSONException e) {
		}
		return result;
	}
}
