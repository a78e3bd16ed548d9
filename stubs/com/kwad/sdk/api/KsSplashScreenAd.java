/*
 * Stand-in for a "ks" splash ad: a plain view saying "广告" with a skip button. It reports its show
 * when it is put on the screen, a click when it is tapped, a skip, and its end after five seconds;
 * an ad of a slot ending in 9 fails to show.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class KsSplashScreenAd {
	public interface SplashScreenAdInteractionListener {
		void onAdClicked();

		void onAdShowError(int code, String msg);

		void onAdShowEnd();

		void onAdShowStart();

		void onSkippedAd();

		void onDownloadTipsDialogShow();

		void onDownloadTipsDialogDismiss();

		void onDownloadTipsDialogCancel();
	}

	public static final long SHOW_MS = 5000;
	private final long mPosId;

	KsSplashScreenAd(long posId) {
		mPosId = posId;
	}

	public View getView(Context context, final SplashScreenAdInteractionListener listener) {
		final FrameLayout view = new FrameLayout(context) {
			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				if (mPosId % 10 == 9) {
					listener.onAdShowError(40001, "ad render failed");
					return;
				}
				listener.onAdShowStart();
				postDelayed(listener::onAdShowEnd, SHOW_MS);
			}
		};
		view.setBackgroundColor(Color.parseColor("#FFCC00"));
		TextView text = new TextView(context);
		text.setText("广告 " + mPosId);
		text.setTextColor(Color.BLACK);
		text.setGravity(Gravity.CENTER);
		view.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.setOnClickListener(v -> listener.onAdClicked());
		Button skip = new Button(context);
		skip.setText("跳过");
		skip.setOnClickListener(v -> listener.onSkippedAd());
		view.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		return view;
	}
}
