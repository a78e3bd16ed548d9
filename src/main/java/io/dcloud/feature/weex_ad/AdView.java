/*
 * Hosts a feed ad for a Weex component by rendering a DCFeedAd inside a RelativeLayout wrapper and
 * reporting the ad's laid-out height back to that component. renderingBind makes this view the
 * ad's listener and calls render. onRenderSuccess places the ad view in the wrapper and schedules
 * run every 200 ms until the ad is tall enough, then sets the component's style height through the
 * bridge. Clicks fire "adclicked", and closing collapses the height to 0 and notifies the dislike
 * listener.
 */
package io.dcloud.feature.weex_ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.ui.component.WXComponent;

import io.dcloud.sdk.core.v2.feed.DCFeedAd;
import io.dcloud.sdk.core.v2.feed.DCFeedAdListener;

public class AdView extends LinearLayout implements DCFeedAdListener, Runnable {
	private Context mContext;
	private WXComponent component;
	RelativeLayout wrapper;

	DCFeedAd feedAd;
	public AdView(Context context,WXComponent wxc) {
		super(context);
		component = wxc;
		mContext = context;
		init(context);
	}

	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(0, 0, 0, 0);
	}

	private void init(Context context) {
		mContext = context;
		wrapper = new RelativeLayout(mContext);
		// The wrapper gets a fixed height of 1000 px, while the ad view inside it uses
		// wrap_content.
		addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1000));
	}

	public void renderingBind(DCFeedAd feedAd) {
		if (feedAd == null) return;
		this.feedAd = feedAd;
		feedAd.setFeedAdListener(this);
		feedAd.render();
	}
	View adView;
	@Override
	public void onRenderSuccess() {
		// The ad view is fetched once and reused on later render successes; mContext must be an
		// Activity or the cast throws.
		if (adView == null && feedAd!=null) {
			adView = feedAd.getFeedAdView((Activity) mContext);
		}
		if (adView!=null) {
			// Clearing the wrapper first keeps at most one ad view in it.
			wrapper.removeAllViews();
			wrapper.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			// poll until the ad view has been laid out with a usable height
			Handler h = null;
			if ((h=getHandler())!=null) {
				h.postDelayed(this,200);
			}
		}

	}

	@Override
	public void onRenderFail() {}

	@Override
	public void onClick() {
		if ( component!=null)
			component.fireEvent( "adclicked" );
	}

	@Override
	public void onClosed(String msg) {
		// Unlike onClick, this assumes component is non-null.
		WXBridgeManager.getInstance().setStyleHeight(component.getInstanceId(),component.getRef(),0);
		if(mOnDislikeListener!=null){
			mOnDislikeListener.onDislike(msg);
		}
	}
	@Override
	public void onShow() {
	};
	@Override
	public void onShowError() {
	}



	@Override
	public void run() {
		if (component.isDestoryed()) return;
		if (adView == null) return;
		try {
			// Heights under 20 px count as not laid out yet and are retried after 200 ms; for
			// example, 0 reschedules, while 250 is reported as the style height 250. Exceptions
			// are swallowed.
			if (adView.getHeight()<20) {
				Handler h = null;
				if ((h=getHandler())!=null) {
					h.postDelayed(this,200);
				}
			} else {
				float height = adView.getHeight();
				if(component instanceof DCWXAd){
					((DCWXAd)component).fireHeight(height);
				}
				WXBridgeManager.getInstance().setStyleHeight(component.getInstanceId(),component.getRef(),height);
			}
		}catch (Exception e) {
		}
	}

	interface OnDislikeListener{
		void onDislike(String msg);
	}
	protected OnDislikeListener mOnDislikeListener;

	public void setOnDislikeListener(OnDislikeListener listener){
		mOnDislikeListener = listener;
	}
}
