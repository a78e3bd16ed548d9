package io.dcloud.application;

import android.app.Application;
import android.content.Context;

import io.dcloud.common.util.RuningAcitvityUtil;

/** The app's application-wide state, set up by the application when it starts. */
public class DCLoudApplicationImpl {
	private static final DCLoudApplicationImpl sInstance = new DCLoudApplicationImpl();
	private Context mContext;

	public static DCLoudApplicationImpl self() {
		return sInstance;
	}

	public void onCreate(Application application) {
		mContext = application;
		RuningAcitvityUtil.watch(application);
	}

	public Context getContext() {
		return mContext;
	}
}
