/*
 * Stand-in for the "ks" ad SDK's loader.
 */
package com.kwad.sdk.api;

public interface KsLoadManager {
	interface SplashScreenAdListener {
		void onError(int code, String msg);

		void onRequestResult(int adNumber);

		void onSplashScreenAdLoad(KsSplashScreenAd ad);
	}

	void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener);
}
