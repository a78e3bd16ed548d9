package io.dcloud.feature.gg.dcloud;

import android.content.Context;
import android.view.View;

import io.dcloud.common.DHInterface.ICallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the ad framework's handlers: one ad provider each. A pull ends in success or failure;
 * listeners that came while it loaded hear the end.
 */
public abstract class ADBaseHandler {
	public static final int REQUEST_LOADING = 0;
	public static final int REQUEST_SUCCESS = 1;
	public static final int REQUEST_FAIL = 2;

	public interface OnAdsRequestListener {
		void success(ADBaseHandler handler);

		void fail(ADBaseHandler handler);
	}

	/** The provider's name, as the framework knows it. */
	public String AD_TAD = "";
	protected Context mContext;
	private int mRequestStatus = REQUEST_LOADING;
	private int mErrorCode = 0;
	private String mErrorMsg = "";
	private long mLoadStart = 0;
	private long mLoadEnd = 0;
	private final List<OnAdsRequestListener> mListeners = new ArrayList<OnAdsRequestListener>();

	public abstract void pullAds(Context context, String callBack, OnAdsRequestListener listener);

	public abstract void onCreate(Context context);

	public abstract void setAdData(String adpid, String slotId);

	public abstract void onBack();

	public abstract View onCreateSplash(Context context, String msg, ICallBack callBack);

	/** The framework calls it when the app wants the splash closed; true when the handler closed it. */
	public boolean onSplashClose(View view) {
		return false;
	}

	/** Starts a new request. */
	public void pullAds(Context context) {
		mRequestStatus = REQUEST_LOADING;
		mErrorCode = 0;
		mErrorMsg = "";
	}

	public int getAdRequestStatus() {
		return mRequestStatus;
	}

	public synchronized void addRequestListener(OnAdsRequestListener listener) {
		mListeners.add(listener);
	}

	protected void startLoadAds() {
		mLoadStart = System.currentTimeMillis();
		mLoadEnd = 0;
	}

	protected void endLoadAds() {
		mLoadEnd = System.currentTimeMillis();
	}

	protected void execSuccess() {
		mRequestStatus = REQUEST_SUCCESS;
		for (OnAdsRequestListener listener : takeListeners()) {
			listener.success(this);
		}
	}

	protected void execFail(int code, String msg) {
		mRequestStatus = REQUEST_FAIL;
		mErrorCode = code;
		mErrorMsg = msg;
		for (OnAdsRequestListener listener : takeListeners()) {
			listener.fail(this);
		}
	}

	private synchronized List<OnAdsRequestListener> takeListeners() {
		List<OnAdsRequestListener> listeners = new ArrayList<OnAdsRequestListener>(mListeners);
		mListeners.clear();
		return listeners;
	}

	/** The request's outcome: provider, status, error and load time. */
	public JSONObject getResult() {
		JSONObject value = new JSONObject();
		try {
			value.put("type", AD_TAD);
			value.put("status", mRequestStatus);
			value.put("code", mErrorCode);
			value.put("msg", mErrorMsg);
			value.put("loadTime", mLoadEnd > mLoadStart && mLoadStart > 0 ? mLoadEnd - mLoadStart : 0);
		} catch (JSONException e) {
		}
		return value;
	}
}
