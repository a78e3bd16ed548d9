/*
 * Builds the splash frame that hosts a loaded ad and decides when to tear it down. The constructor
 * inflates the splash layout and shows either the handler's custom icon or the app's own icon and
 * name. It leaves mSplashViewContainer as the slot the ad fills. Teardown goes through
 * onFinishShow, reached from closeAdImmediately or from onWillCloseSplash. The latter finishes
 * only after app startup, and only if no ad was shown 4500 ms after the pull began or an immediate
 * close was requested. onFinishShow notifies the callback and the handler, then clears both
 * references so repeated calls skip them.
 */
package io.dcloud.feature.ad.gdt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.gg.AdSplashUtil;
import io.dcloud.feature.internal.splash.ISplash;

import java.util.ArrayList;

public class AdGdtSplashView extends FrameLayout implements ISplash {
	public ViewGroup mMainView;
	public Activity mActivity;
	public AdGdtHandler mAdGdtHandler;
	/**
	 * Set by onWillCloseSplash to record that the app signalled its startup is complete.
	 */
	public boolean isSplashClose = false;
	/**
	 * While false, onWillCloseSplash treats a pull older than 4500 ms as having produced no ad and
	 * closes the splash.
	 */
	public boolean mIsAdViewShow = false;
	/**
	 * Set by closeAdImmediately, so a later onWillCloseSplash finishes at once regardless of
	 * elapsed time.
	 */
	public boolean isAdCloseImmediately = false;
	public FrameLayout mSplashViewContainer;
	public TextView mSkipView;
	public ICallBack mCallBack;
	public View bottomIcon;

	public AdGdtSplashView(Activity activity, AdGdtHandler h) {
		super(activity);
		mActivity = activity;
		mAdGdtHandler = h;
		initView();
	}

	/**
	 * With this variant, mCallBack receives code 1 and the handler's original appid when the
	 * splash finishes.
	 */
	public AdGdtSplashView(Activity activity, AdGdtHandler h, ICallBack callBack) {
		this(activity, h);
		mCallBack = callBack;
	}

	/**
	 * True only when the handler exists, at least 4500 ms have passed since its pull began, and no
	 * ad view is showing. For example, a pull at t=1000 checked at t=5600 gives 4600 ≥ 4500, so
	 * the result is true.
	 */
	private boolean isPullTimedOutWithoutAd() {
		if (mAdGdtHandler == null) {
			return false;
		}
		return System.currentTimeMillis() - mAdGdtHandler.sPullBeginTime >= 4500 && !mIsAdViewShow;
	}

	/**
	 * Resets both flags, then builds the view tree; the handler must be non-null here because its
	 * background color and icon are read.
	 */
	private void initView() {
		mIsAdViewShow = false;
		isAdCloseImmediately = false;
		View view = LayoutInflater.from(mActivity).inflate(RInformation.getInt(mActivity, "layout", "ad_dcloud_splash"), null);
		view.setBackgroundColor(mAdGdtHandler.getBgColor());
		addView(view);

		ViewGroup container = (ViewGroup) view.findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_splash_container"));
		Drawable icon = mAdGdtHandler.getIcon();
		bottomIcon = view.findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_splash_bottom_bar"));
		// Without a custom icon, the single-icon slot is hidden and the app icon plus name show
		// instead; with one, the reverse applies.
		if (icon == null) {
			((ImageView) findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_icon_single"))).setVisibility(View.GONE);
			((ImageView) findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_icon"))).setImageDrawable(AdSplashUtil.getApplicationIcon(mActivity));
			((TextView) findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_name"))).setText(AdSplashUtil.getApplicationName(mActivity));
		} else {
			ImageView iconView = (ImageView) findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_icon_single"));
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageDrawable(icon);

			findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_name")).setVisibility(View.GONE);
			findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_icon")).setVisibility(View.GONE);
		}
		// The main layout is nested inside the splash container, and its ad-text label is hidden.
		mMainView = (ViewGroup) LayoutInflater.from(mActivity).inflate(RInformation.getInt(mActivity, "layout", "ad_dcloud_main"), null);
		container.addView(mMainView);
		mSplashViewContainer = (FrameLayout) mMainView.findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_main_img"));
		mMainView.findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_main_adtext")).setVisibility(View.GONE);
	}

	/**
	 * Teardown order is: strip matching decor children, notify the callback, reset and notify the
	 * handler, then empty the ad slot.
	 */
	private void onFinishShow() {
		// remove leftover SDK overlay views from the decor view
		try {
			ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
			ArrayList<View> array = new ArrayList<View>();
			// Matches are collected first and removed afterward, because removing while iterating
			// by index would shift the children and skip some.
			for (int i = 0; i < decor.getChildCount(); i++) {
				View child = decor.getChildAt(i);
				if (child.getId() == 8 && child.getClass().getName().equals("com.qq.e.comm.plugin.y.k")) {
					array.add(child);
				}
			}
			for (View v : array) {
				decor.removeView(v);
			}
		} catch (Exception e) {
		}
		// Nulling mCallBack and mAdGdtHandler after use makes a second onFinishShow skip both
		// notifications.
		if (mCallBack != null) {
			mCallBack.onCallBack(1, mAdGdtHandler.mOriginalAppid);
			mCallBack = null;
		}
		if (mAdGdtHandler != null) {
			mAdGdtHandler.setIsLoadFailed(false);
			mAdGdtHandler.onCloseSplash();
			mAdGdtHandler = null;
		}
		if (mMainView != null) {
			FrameLayout f = (FrameLayout) mMainView.findViewById(RInformation.getInt(mActivity, "id", "ad_dcloud_main_img"));
			f.removeAllViews();
		}
	}

	public void onBack() {
	}

	/**
	 * Called when app startup is done; finishes only if the pull timed out without an ad or an
	 * immediate close was already requested, and otherwise closes nothing here.
	 */
	public void onWillCloseSplash() {
		Logger.d("onWillCloseSplash", "APP初始化逻辑完成调用");
		isSplashClose = true;
		if (isPullTimedOutWithoutAd() || isAdCloseImmediately) {
			onFinishShow();
		}
	}

	public void setCallBack(ICallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
	}

	@Override
	public void setNameText(String name) {
	}

	/**
	 * Sets the flag before finishing, so any later onWillCloseSplash also finishes straight away.
	 */
	public void closeAdImmediately() {
		isAdCloseImmediately = true;
		onFinishShow();
	}
}
