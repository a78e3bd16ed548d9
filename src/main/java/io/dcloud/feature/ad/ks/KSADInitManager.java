/*
 * Configures the SDK with an app key read from configuration, the app name and notifications
 * enabled, then applies the personalization choice. init runs fully on each call with a non-empty
 * key, serialized by the method lock. isInit records whether the latest SDK init call succeeded.
 */
package io.dcloud.feature.ad.ks;

import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;

import io.dcloud.common.util.LoadAppUtils;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.ad.utils.AdUtils;
import io.dcloud.feature.gg.AdSplashUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class KSADInitManager {

    private static KSADInitManager instance;
    /**
     * Replaced on each init call; an empty value stops init before the SDK is touched.
     */
    private String AD_APP_KEY = "";

    private AtomicBoolean isInit = new AtomicBoolean(false);

    private KSADInitManager() {
    }

    private SdkConfig getConfig(Context context) {
        SdkConfig config = new SdkConfig.Builder()
                .appId(AD_APP_KEY)
                .appName(LoadAppUtils.getAppName(context))
                .showNotification(true)
                .build();
        return config;
    }

    /**
     * Double-checked creation under the class lock.
     */
    public static KSADInitManager getInstance() {
        if (instance == null) {
            synchronized (KSADInitManager.class) {
                if (instance == null) {
                    instance = new KSADInitManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    public String getAppKey() {
        return AD_APP_KEY;
    }

    /**
     * AdKsHandler.pullAds calls this before every load, so the key is re-read on each pull.
     */
    public synchronized void init(Context context) {
        AD_APP_KEY = AdSplashUtil.getAppKey("UNIAD_KS_APPID", "ks");
        if (PdrUtil.isEmpty(AD_APP_KEY)) {
            return;
        }
        boolean isSucessInit = KsAdSDK.init(context, getConfig(context));
        setPersonalAd(AdUtils.isPersonalAdEnable(context));
        isInit.set(isSucessInit);
    }

    /**
     * Passes the flag straight through: true enables personalized recommendation.
     */
    public void setPersonalAd(boolean state) {
        KsAdSDK.setPersonalRecommend(state);
    }
}
