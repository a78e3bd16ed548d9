/*
 * Stand-in for the feed-ad SDK's listener (an ad service outside this project).
 */
package io.dcloud.sdk.core.v2.feed;

public interface DCFeedAdListener {
	void onRenderSuccess();

	void onRenderFail();

	void onClick();

	void onClosed(String msg);

	void onShow();

	void onShowError();
}
