/*
 * Builds the update-check URL for an app, passing the app id, old version, platform version,
 * screen width and height in pixels, and the device id as query parameters. Values are appended
 * without URL encoding, so they must not contain reserved characters.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

import io.dcloud.common.util.BaseInfo;

public class AppStreamUpdateUtils {
    public static final int CONTRACT_UPDATE_TYPE_WGT = 0;
    public static final int CONTRACT_UPDATE_TYPE_WGTU = 1;

    public static String getCheckUpdateUrl(Context context, String appid, String oldVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppStreamUtils.URL_ROOT)
                .append("/check/update")
                .append("?appid=").append(appid)
                .append("&version=").append(oldVersion);

        // 获取平台版本
        sb.append("&plus_version=").append(BaseInfo.sBaseVersion);

        // 返回设备屏幕宽度
        sb.append("&width=").append(context.getResources().getDisplayMetrics().widthPixels);

        // 返回设备屏幕高度
        sb.append("&height=").append(context.getResources().getDisplayMetrics().heightPixels);
        //设备IMEI
        sb.append("&imei=").append(TelephonyUtil.getIMEI(context));
        return sb.toString();
    }
}
