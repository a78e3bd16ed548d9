/*
 * Loads one splash ad from the SDK and serves it as a splash view. pullAds(context) checks the
 * slot id set by setAdData, initializes the SDK and starts an async load. This class receives the
 * load result and reports success or failure through the base handler. onCreateSplash wraps the
 * loaded ad's view in an ADKsSplashView. Show end, show errors and skips are routed to that view's
 * onFinishShow, while show start and clicks submit statistics off the main thread.
 */
package io.dcloud.feature.ad.ks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.gg.AdSplashUtil;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;
import io.dcloud.feature.gg.dcloud.ADHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AdKsHandler extends ADBaseHandler implements KsLoadManager.SplashScreenAdListener, KsSplashScreenAd.SplashScreenAdInteractionListener {
    private ADKsSplashView mSplashView;
    private KsSplashScreenAd splashScreenAd;
    private String mOriginalAppid;
    private String AD_SPLASH_ID = "";
    private String adpid = "";
    private long pullTime = 0;

    public AdKsHandler() {
        AD_TAD = "ks";
    }

    /**
     * Starts a pull, then reads the base request status: 0 queues the listener for the pending
     * result, 1 reports success at once, and any other value reports failure at once.
     */
    @Override
    public void pullAds(Context context, String callBack, OnAdsRequestListener listener) {
        onCreate(context);
        pullAds(context);
        int status = getAdRequestStatus();
        if (status == 0) {
            addRequestListener(listener);
        } else if (status == 1) {
            listener.success(this);
        } else {
            listener.fail(this);
        }
    }

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    /**
     * Runs on the thread pool and fills mOriginalAppid from the stored bundle when it is empty.
     * Sends the event type (40 on show start, 41 on click) with the app key, slot id and adpid.
     */
    private void commitData(final int tType) {
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                if (PdrUtil.isEmpty(mOriginalAppid)) {
                    mOriginalAppid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
                }
                String os_uuid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
                TestUtil.PointTime.commitTid(mContext, mOriginalAppid, "75", os_uuid, tType, KSADInitManager.getInstance().getAppKey(), AD_SPLASH_ID, adpid, null);
            }
        });
    }

    /**
     * Adds the SDK app key, the slot id and a fixed tid of "75", the same tid that commitData
     * sends.
     */
    @Override
    public JSONObject getResult() {
        JSONObject value = super.getResult();
        try {
            value.put("mediaId", KSADInitManager.getInstance().getAppKey());
            value.put("slotId", AD_SPLASH_ID);
            value.put("tid", "75");
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * On a load failure, ends the loading state before reporting the SDK's error code and message.
     */
    @Override
    public void onError(int errorCode, String msg) {
        endLoadAds();
        Logger.d("AdKsHandler", errorCode + msg);
        execFail(errorCode, msg);
    }

    @Override
    public void onRequestResult(int adNumber) {

    }

    /**
     * A null ad delivered through the load callback still counts as a failure, with code -40003.
     */
    @Override
    public void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd) {
        endLoadAds();
        if (splashScreenAd == null) {
            execFail(-40003, "ks no ads");
        } else {
            this.splashScreenAd = splashScreenAd;
            execSuccess();
        }
    }

    /**
     * Each precondition failure reports -9999 with an empty message. The preconditions are a
     * non-x86 CPU ABI and a non-empty slot id that parses to a nonzero long; "abc" and "0" both
     * fail.
     */
    @Override
    public void pullAds(Context context) {
        super.pullAds(context);
        if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
            execFail(-9999, "");
            return;
        }
        if (PdrUtil.isEmpty(AD_SPLASH_ID)) {
            execFail(-9999, "");
            return;
        }
        // Stays 0 for unparsable input, because the parse exception is swallowed.
        long splashId = 0;
        try {
            splashId = Long.parseLong(AD_SPLASH_ID);
        } catch (Exception e) {
        }
        if (splashId == 0) {
            execFail(-9999, "");
            return;
        }
        try {
            // Recorded before loading so the splash view can measure its 4500 ms timeout from the
            // pull start.
            pullTime = System.currentTimeMillis();
            KSADInitManager.getInstance().init(context);
            KsScene scene = new KsScene.Builder(splashId).build();
            startLoadAds();
            KsAdSDK.getLoadManager().loadSplashScreenAd(scene, this);
        } catch (Exception e) {
            // A throw during setup or the load request undoes startLoadAds and reports failure.
            endLoadAds();
            execFail(-9999, "");
        }
    }

    /**
     * Must be called before pullAds, which fails without a slot id.
     */
    @Override
    public void setAdData(String adpid, String splashId) {
        AD_SPLASH_ID = splashId;
        this.adpid = adpid;
    }

    @Override
    public void onBack() {

    }

    /**
     * Returns null when no ad has loaded, and falls back to the stored appid when msg is empty.
     */
    @Override
    public View onCreateSplash(Context context, String msg, ICallBack callBack) {
        if (TextUtils.isEmpty(msg)) {
            msg = ADHandler.get("appid");
        }
        if (splashScreenAd == null) {
            return null;
        }
        mOriginalAppid = msg;
        // The ad view is created once and reused; later calls only refresh the pull time, callback
        // and appid.
        if (mSplashView == null) {
            mSplashView = new ADKsSplashView((Activity) context);
            View view = splashScreenAd.getView(context, this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mSplashView.getImgContainer().addView(view, params);
        }
        mSplashView.setPullTime(pullTime);
        mSplashView.setCallBack(callBack);
        mSplashView.setAppid(msg);
        // The bottom bar is hidden when the full-splash setting equals "1".
        boolean isFullSplash = "1".equals(AdSplashUtil.getSplashAdpId("_fs_", "UNIAD_FULL_SPLASH"));
        if (isFullSplash) {
            mSplashView.bottomIcon.setVisibility(View.GONE);
        }
        return mSplashView;
    }

    @Override
    public void onAdShowStart() {
        commitData(40);
        AdSplashUtil.saveADShowCount(adpid, "ks");

    }

    @Override
    public void onAdShowEnd() {
        if (mSplashView != null) {
            mSplashView.onFinishShow();
        }

    }

    @Override
    public void onAdShowError(int i, String s) {
        if (mSplashView != null) {
            mSplashView.onFinishShow();
        }

    }

    /**
     * Gives the view a chance to close on timeout and returns false in every case.
     */
    @Override
    public boolean onSplashClose(View view) {
        if (mSplashView != null) {
            mSplashView.onWillCloseSplash();

        }
        return false;
    }

    @Override
    public void onDownloadTipsDialogShow() {

    }

    @Override
    public void onDownloadTipsDialogDismiss() {

    }

    @Override
    public void onDownloadTipsDialogCancel() {

    }

    @Override
    public void onAdClicked() {
        commitData(41);
    }

    /**
     * A skip finishes the view, as show end and show error do.
     */
    @Override
    public void onSkippedAd() {
        if (mSplashView != null) {
            mSplashView.onFinishShow();

        }
    }


}
