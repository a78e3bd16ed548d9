/*
 * Connects the host app's smart-update interface to the stream update manager. checkUpdate
 * requests a check, and onCheckUpdate stores the reply in the "pdr" preferences; in stream mode
 * with a complete resource folder it calls update to download the package and splash image. When
 * the download is reported, onUpdateFileDownload marks success and offers a restart. The restart
 * button applies the update, refreshes the desktop shortcut icon if one was created, reloads the
 * app and clears both stored flags, while the ignore button leaves them in place.
 */
package io.dcloud.appstream;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.ViewHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

public class WebAppSmartUpdater implements ISmartUpdate, AppStreamUpdateManager.CheckUpdateCallback, AppStreamUpdateManager.UpdateFileDownloadCallback, IReflectAble {
    IApp mApp = null;
    private static final String UPDATE_MSG = "应用已更新，是否立即重启？";
    private static final String UPDATE_BTN_REBOOT = "重启";
    private static final String UPDATE_BTN_IGNORE = "忽略";
    private static final int UPDATE_QUTO_DIMMISS_TIME = 6000;

    public WebAppSmartUpdater(IApp app) {
        this.mApp = app;
    }

    @Override
    public void checkUpdate() {
        AppStreamUpdateManager.requestCheckUpdate(mApp.getActivity(), mApp.obtainAppId(), mApp.obtainAppVersionName(), this);
    }

    @Override
    public void update(SmartUpdateCallbackParams params) {
        // urls and urlPaths are parallel: index 0 is the update package and index 1 is the splash
        // image.
        String[] urls = new String[]{params.url, params.splash_url};
        String[] urlPaths = new String[2];
        String appid = mApp.obtainAppId();
        // A wgt-type update is saved as update.wgt in the app's folder; any other type is saved as
        // update.wgtu.
        if (params.type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT) {
            urlPaths[0] = AppidUtils.getAppFilePathByAppid(appid) + "/update.wgt";
        } else {
            urlPaths[0] = AppidUtils.getAppFilePathByAppid(appid) + "/update.wgtu";
        }
        // The splash is stored under the root path as "splash/<appid>.png".
        urlPaths[1] = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png";
        ImageLoaderUtil.updateIcon(params.icon_url);
        AppStreamUpdateManager.downloadUpdateFile(mApp.getActivity(), appid, urls, urlPaths, params.oldVersion, params.updateVersion, params.type, this);
    }

    @Override
    public void reload() {
        Logger.d("AppMgr", "reload mApp" + mApp);
        mApp.applySmartUpdate();
    }

    @Override
    public void onCheckUpdate(String jsonStr, String oldVersion) {
        if (!TextUtils.isEmpty(jsonStr)) {
            SmartUpdateCallbackParams params = new SmartUpdateCallbackParams(jsonStr);
            Logger.d("AppMgr", "onCheckUpdate " + jsonStr);
            if (params.needUpdate) {
                // The pending reply is kept under "<appid>_smart_update_need_update" until the
                // restart button clears it.
                SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
                PlatformUtil.setBundleData(sp, mApp.obtainAppId() + "_smart_update_need_update", jsonStr);
                IActivityHandler activity = (IActivityHandler) mApp.getActivity();
                // Outside stream mode, or with an incomplete resource folder, the reply is only
                // stored and nothing is downloaded.
                if (activity.isStreamAppMode() && StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(mApp.obtainAppId()))) {
                    update(params);
                }
            }
        }
    }

    @Override
    public void onUpdateFileDownload(boolean updateIcon) {
        // The dialog appears only when the manager reports a pending update for this app.
        if (AppStreamUpdateManager.needImplementUpdate(mApp.obtainAppId())) {
            try {
                SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
                PlatformUtil.setBundleData(sp, mApp.obtainAppId() + "_smart_update_packge_success", "true");
                int y = -mApp.getInt(1) / 2;
                final Dialog dialog = ViewHelper.createDefaultDialog(mApp.getActivity(), 0, y);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int which = v.getId();
                        dialog.dismiss();
                        // The first button restarts; the splash is shown before the update is
                        // applied and the app reloads.
                        if (which == RInformation.ID_DCLOUD_DIALOG_BTN1) {
                            mApp.showSplash();
                            AppStreamUpdateManager.implementUpdate(mApp.obtainAppId());
                            SharedPreferences shp = PlatformUtil.getOrCreateBundle("pdr");
                            boolean created = shp.getBoolean(mApp.obtainAppId() + "_created_shortcut", false);
                            // The shortcut is refreshed only if one was created earlier and the
                            // new icon loads into a bitmap.
                            if (created) {
                                Intent intent = mApp.obtainWebAppIntent();
                                if (intent != null) {
                                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                                            StorageUtils.getAppIconUri(mApp.getActivity(), mApp.obtainAppId()));
                                    if (bitmap != null) {
                                        String className = intent.getStringExtra("short_cut_class_name");
                                        ShortCutUtil.updateShortcutFromDeskTop(mApp.getActivity(), mApp.obtainAppId(), mApp.obtainAppName(), bitmap, className);
                                    }
                                }
                            }
                            reload();
                            // Both flags are cleared only after reload, so ignoring the prompt
                            // keeps the success flag and the pending reply stored.
                            PlatformUtil.removeBundleData("pdr", mApp.obtainAppId() + "_smart_update_need_update");
                            PlatformUtil.removeBundleData("pdr", mApp.obtainAppId() + "_smart_update_packge_success");
                        } else if (which == RInformation.ID_DCLOUD_DIALOG_BTN2) {
                        }
                    }
                };
                Intent intent = mApp.obtainWebAppIntent();
                Bitmap iconBitmap = null;
                if (intent != null) {
                    // The dialog icon comes from the "app_icon" file path in the launch intent;
                    // without it, a null bitmap is passed.
                    String iconFilePath = intent.getStringExtra("app_icon");
                    if (iconFilePath != null) {
                        iconBitmap = BitmapFactory.decodeFile(iconFilePath);
                    }
                }
                ViewHelper.showDefaultDialog(dialog, listener, iconBitmap, mApp.obtainAppName(), UPDATE_MSG, UPDATE_BTN_REBOOT, UPDATE_BTN_IGNORE, UPDATE_QUTO_DIMMISS_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
