/*
 * Stand-in for the "ks" ad SDK (an ad service outside this project). It answers from its input:
 * init needs an app id; a load ends, on the main thread, in an error before init, in no ad for a
 * slot ending in 0, and in an ad otherwise.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class KsAdSDK {
	public static SdkConfig sConfig;
	public static Boolean sPersonalRecommend;

	public static boolean init(Context context, SdkConfig config) {
		sConfig = config.appId != null && !config.appId.isEmpty() ? config : null;
		return sConfig != null;
	}

	public static void setPersonalRecommend(boolean on) {
		sPersonalRecommend = on;
	}

	public static KsLoadManager getLoadManager() {
		return (scene, listener) -> new Handler(Looper.getMainLooper()).post(() -> {
			if (sConfig == null) {
				listener.onError(40002, "sdk not initialised");
			} else if (scene.posId % 10 == 0) {
				listener.onRequestResult(0);
				listener.onSplashScreenAdLoad(null);
			} else {
				listener.onRequestResult(1);
				listener.onSplashScreenAdLoad(new KsSplashScreenAd(scene.posId));
			}
		});
	}
}
