/*
 * Stand-in for the one-tap login SDK (a sign-in service outside this project). It answers from
 * its input: it needs init with the GY_APP_ID of the manifest; a pre-login needs a connected
 * mobile network and stays valid for two minutes; a login needs a valid pre-login and answers a
 * token for the app.
 */
package com.g.gysdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class GYManager {
	public static final long PRE_LOGIN_VALID_MS = 2 * 60 * 1000;
	private static final GYManager sInstance = new GYManager();
	private Context mContext;
	private String mAppId;
	private long mPreLoginTime = 0;

	public static GYManager getInstance() {
		return sInstance;
	}

	public void setDebug(boolean debug) {
	}

	public void setChannel(String channel) {
	}

	public void init(Context context, GyCallBack callBack) {
		mContext = context;
		mPreLoginTime = 0;
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			mAppId = meta != null ? meta.getString("GY_APP_ID") : null;
		} catch (PackageManager.NameNotFoundException e) {
			mAppId = null;
		}
		if (mAppId == null || mAppId.isEmpty()) {
			callBack.onFailed(new GYResponse(false, -20100, null, "{\"msg\":\"no app id\"}"));
		} else {
			callBack.onSuccess(new GYResponse(true, 20000, null, "{\"msg\":\"init ok\"}"));
		}
	}

	public boolean isPreLoginResultValid() {
		return mPreLoginTime > 0 && System.currentTimeMillis() - mPreLoginTime < PRE_LOGIN_VALID_MS;
	}

	public void ePreLogin(int timeout, GyCallBack callBack) {
		ConnectivityManager cm = mContext != null ? (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (mAppId == null || mAppId.isEmpty()) {
			callBack.onFailed(new GYResponse(false, -20100, null, "{\"msg\":\"sdk not initialised\"}"));
		} else if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			callBack.onFailed(new GYResponse(false, -20202, null, "{\"msg\":\"mobile network unavailable\"}"));
		} else {
			mPreLoginTime = System.currentTimeMillis();
			callBack.onSuccess(new GYResponse(true, 30000, null, "{\"msg\":\"pre-login ok\"}"));
		}
	}

	/** Logs in with the number of the pre-login. */
	public void eAccountLogin(GyCallBack callBack) {
		if (!isPreLoginResultValid()) {
			callBack.onFailed(new GYResponse(false, -20203, null, "{\"msg\":\"no valid pre-login\"}"));
			return;
		}
		String gyuid = "gy" + Integer.toHexString(mAppId.hashCode());
		long expired = System.currentTimeMillis() + 3600 * 1000;
		callBack.onSuccess(new GYResponse(true, 30000, gyuid,
				"{\"data\":{\"token\":\"tk-" + mAppId + "-" + mPreLoginTime + "\",\"expiredTime\":" + expired + "}}"));
		mPreLoginTime = 0;
	}
}
