/*
 * Holds the process-wide setup of the ad SDK. The first init with a non-empty app key read from
 * configuration starts the SDK, records that it ran, and applies the personalization choice. Later
 * init calls return early, but an empty key leaves the flag unset, so a later call tries again.
 */
package io.dcloud.feature.ad.gdt;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.ad.utils.AdUtils;
import io.dcloud.feature.gg.AdSplashUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class GDTAdInitManager {


    /**
     * Empty until init reads a key; getAppKey returns it as is.
     */
    private String AD_APP_KEY = "";

    private static GDTAdInitManager manager;

    private AtomicBoolean isInit = new AtomicBoolean(false);


    private GDTAdInitManager() {

    }

    /**
     * Double-checked creation under the class lock.
     */
    public static GDTAdInitManager getInstance() {
        if (manager == null) {
            synchronized (GDTAdInitManager.class) {
                if (manager == null) {
                    manager = new GDTAdInitManager();
                    return manager;
                }
            }
        }
        return manager;
    }

    public String getAppKey() {
        return AD_APP_KEY;
    }

    public void init(Context context) {
        if (isInit.get()) {
            return;
        }
        AD_APP_KEY = AdSplashUtil.getAppKey("UNIAD_GDT_APPID", "gdt");
        if (PdrUtil.isEmpty(AD_APP_KEY)) {
            return;
        }
        GDTAdSdk.init(context, AD_APP_KEY);
        isInit.set(true);
        setPersonalAd(AdUtils.isPersonalAdEnable(context));
    }

    /**
     * Maps the flag onto the SDK's personalized state: true gives 0 and false gives 1.
     */
    public void setPersonalAd(boolean personalAd) {
        GlobalSetting.setPersonalizedState(!personalAd ? 1 : 0);
    }
}
