/*
 * Downloads an app package (install.wgt) through the shared DownloadTaskListManager and unpacks it
 * into the app's www directory. scheduleTask skips the download when the app directory already
 * carries a completion marker and broadcasts success at once; otherwise a callback built for that
 * appid runs when the download ends. That callback unzips, writes the completion marker and sends
 * the finish broadcast, or on failure removes the partial output and broadcasts failure. Every
 * broadcast here uses the zip-file type and reports the www directory as its file path.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class WgtFileTaskManager {
    private static final String WGT_FILE_NAME = "install.wgt";
    private Context mContext;

    public WgtFileTaskManager(Context cx) {
        mContext = cx;
    }

    /**
     * The package lands at a fixed name in the app directory, so every download for the same appid
     * targets the same file.
     */
    public void scheduleTask(String appid, String url, int priority, String flag) {
        DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
        info.url = url;
        info.filePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + WGT_FILE_NAME;
        info.priority = priority;
        info.flag = flag;
        info.callback = generateWgtCallback(appid);

        String zipDirPath = AppidUtils.getWWWFilePathByAppid(appid);
        // The marker is checked before queuing; when found, nothing is downloaded and the
        // broadcast reports the www directory, not the package file.
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
            LogUtils.debugDownloadMsg(
                    "ZipFileTaskManager find zip dir complete flag. Don't schedule the task : "
                    + url);
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, zipDirPath, appid, flag,
                    AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
                    AppStreamUtils.CONTRACT_STATUS_SUCCESS);
        } else {
            DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
        }
    }

    /**
     * Only the url and the new priority are filled in; the other task fields stay at their
     * defaults.
     */
    public void resetTaskPriority(String url, int priority) {
        DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
        info.url = url;
        info.priority = priority;

        DownloadTaskListManager.getInstance().resetTaskPriority(info);
    }

    /**
     * To get download called back, do :
     * 1. get download result
     * 2. unzip to WWW
     * 3. send broadcast
     *
     * @return : a complete callback
     */
    private DownloadTaskCallback generateWgtCallback(final String appid) {
        // Each callback captures its appid, and the www path is rebuilt from it rather than from
        // the downloaded file's path.
        DownloadTaskCallback callback = new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag,
                                         int status, int code) {
                LogUtils.debugDownloadMsg("ZipFileTaskManager#zip download finish callback");
                String zipDirPath = AppidUtils.getWWWFilePathByAppid(appid);
                // Only FAIL counts as failure; any other status goes on to the unzip.
                if (status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
                    AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, zipDirPath, appid,
                            flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
                            AppStreamUtils.CONTRACT_STATUS_FAIL);
                } else {
                    File zipFile = new File(filePath);
                    File zipDir = new File(zipDirPath);
                    try {
                        ZipUtils.upZipFile(new File(filePath), zipDirPath + "/");
                    } catch (ZipException e) {
                        // Both the partly filled www directory and the downloaded package are
                        // deleted before failing, so no marker is written and a retry starts from
                        // nothing.
                        StorageUtils.delete(zipDir);
                        zipFile.delete();
                        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, zipDirPath, appid,
                                flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
                                AppStreamUtils.CONTRACT_STATUS_FAIL);
                        LogUtils.debugDownloadMsg("upzip error : ZipException");
                        return;
                    } catch (IOException e) {
                        StorageUtils.delete(zipDir);
                        zipFile.delete();
                        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, zipDirPath, appid,
                                flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
                                AppStreamUtils.CONTRACT_STATUS_FAIL);
                        LogUtils.debugDownloadMsg("upzip error : IOException");
                        return;
                    }
                    LogUtils.debugDownloadMsg("ZipFileTaskManager#callback unzip succeed and put a complete flag");
                    // mark the app directory as completely downloaded
                    StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
                    AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, zipDirPath, appid,
                            flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE,
                            AppStreamUtils.CONTRACT_STATUS_SUCCESS);
                }
            }
        };

        return callback;
    }
}
