/*
 * Stand-in for a cached feed ad of the feed-ad SDK (an ad service outside this project). It
 * answers from its input: an ad with a title renders, one without fails; its view is the title on
 * a box of the given height, whose tap is a click and whose "×" closes it as disliked.
 */
package io.dcloud.sdk.core.v2.feed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DCFeedAd {
	private final String mTitle;
	private final int mHeightPx;
	private DCFeedAdListener mListener;

	public DCFeedAd(String title, int heightPx) {
		mTitle = title;
		mHeightPx = heightPx;
	}

	public void setFeedAdListener(DCFeedAdListener listener) {
		mListener = listener;
	}

	public void render() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mTitle == null || mTitle.isEmpty()) {
				mListener.onRenderFail();
			} else {
				mListener.onRenderSuccess();
			}
		});
	}

	public LinearLayout getFeedAdView(Activity activity) {
		LinearLayout view = new LinearLayout(activity);
		view.setBackgroundColor(Color.parseColor("#EEEEEE"));
		TextView title = new TextView(activity);
		title.setText(mTitle);
		title.setTextColor(Color.BLACK);
		view.addView(title, new LinearLayout.LayoutParams(0, mHeightPx, 1));
		TextView close = new TextView(activity);
		close.setText("×");
		close.setTextColor(Color.DKGRAY);
		close.setOnClickListener(v -> mListener.onClosed("不感兴趣"));
		view.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mHeightPx));
		view.setOnClickListener(v -> mListener.onClick());
		return view;
	}
}
