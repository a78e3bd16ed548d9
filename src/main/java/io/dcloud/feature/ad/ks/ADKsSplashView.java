/*
 * Builds the splash frame for the second ad source, reading background color and icon from a
 * stored bundle rather than from a handler. The handler inserts its ad view into getImgContainer,
 * then sets the pull time, callback and appid. onFinishShow reports code 1 with the appid to the
 * callback once and clears the container. onWillCloseSplash calls it only when the container is
 * still empty 4500 ms after the pull.
 */
package io.dcloud.feature.ad.ks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.gg.AdSplashUtil;
import io.dcloud.feature.internal.splash.ISplash;

import java.io.File;
import java.io.InputStream;

public class ADKsSplashView extends FrameLayout implements ISplash {


    public String appid;
    public ICallBack mCallBack;
    public FrameLayout container;
    public View bottomIcon;
    /**
     * Pull start in epoch milliseconds; it is 0 until setPullTime, which makes any current time
     * count as past the 4500 ms limit.
     */
    private long pullTime;

    public ADKsSplashView(Activity activity) {
        super(activity);
        initView(activity);
    }

    /**
     * Treats -1 from stringToColor as no color and uses white instead.
     */
    public int getBgColor() {
        String SplashBg = get("bg");
        int color = PdrUtil.stringToColor(SplashBg);
        if (color == -1) {
            color = Color.WHITE;
        }
        return color;
    }

    /**
     * Every setting comes from one shared bundle name, the same one the handler reads appid and
     * adid from.
     */
    public String get(String key) {
        return SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", key);
    }

    /**
     * Paths under the device root are decoded as files when they exist; other paths are opened
     * through PlatformUtil. Returns null when the entry is empty or decoding yields no bitmap.
     */
    public Drawable getIcon() {
        String SplashIcon = get("img");
        Bitmap b = null;
        if (!TextUtils.isEmpty(SplashIcon)) {
            if (!PdrUtil.isDeviceRootDir(SplashIcon)) {
                InputStream is = PlatformUtil.getInputStream(SplashIcon, 0);
                b = BitmapFactory.decodeStream(is);
                IOUtil.close(is);
            } else {
                File file = new File(SplashIcon);
                if (file.exists()) {
                    b = BitmapFactory.decodeFile(SplashIcon);
                }
            }
        }
        if (b != null) {
            return new BitmapDrawable(b);
        }
        return null;
    }


    /**
     * Here container is the outer splash container itself, so the ad view added later sits
     * directly in it.
     */
    private void initView(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(RInformation.getInt(activity, "layout", "ad_dcloud_splash"), null);
        view.setBackgroundColor(getBgColor());
        addView(view);
        container = (FrameLayout) view.findViewById(RInformation.getInt(activity, "id", "ad_dcloud_splash_container"));


        Drawable icon = getIcon();
        bottomIcon = view.findViewById(RInformation.getInt(activity, "id", "ad_dcloud_splash_bottom_bar"));
        ImageView iconImageView = (ImageView) findViewById(RInformation.getInt(activity, "id", "ad_dcloud_icon_single"));
        // Without a stored icon, the single-icon slot is hidden and the app icon and name are
        // shown instead.
        if (icon == null) {
            iconImageView.setVisibility(View.GONE);
            ((ImageView) findViewById(RInformation.getInt(activity, "id", "ad_dcloud_icon"))).setImageDrawable(AdSplashUtil.getApplicationIcon(activity));
            ((TextView) findViewById(RInformation.getInt(activity, "id", "ad_dcloud_name"))).setText(AdSplashUtil.getApplicationName(activity));
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageDrawable(icon);
            findViewById(RInformation.getInt(activity, "id", "ad_dcloud_name")).setVisibility(View.GONE);
            findViewById(RInformation.getInt(activity, "id", "ad_dcloud_icon")).setVisibility(View.GONE);
        }
    }


    public FrameLayout getImgContainer() {
        return container;
    }


    /**
     * Clearing mCallBack makes later calls skip the notification, while the container is emptied
     * on every call.
     */
    public void onFinishShow() {
        if (mCallBack != null) {
            mCallBack.onCallBack(1, appid);
            mCallBack = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
    }


    /**
     * For example, a pull at t=2000 checked at t=7000 gives 5000 ≥ 4500. If the container is
     * empty, no ad view was attached and the splash finishes; with an ad view present, nothing
     * happens here.
     */
    public void onWillCloseSplash() {
        if (System.currentTimeMillis() - pullTime >= 4500 && container.getChildCount() == 0) {
            onFinishShow();
        }
    }

    public void setCallBack(ICallBack callBack) {
        mCallBack = callBack;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

    }

    @Override
    public void setNameText(String name) {


    }

    /**
     * Must be set before onWillCloseSplash is called; the handler copies in its own pull start.
     */
    public void setPullTime(long pullTime) {
        this.pullTime = pullTime;
    }
}
