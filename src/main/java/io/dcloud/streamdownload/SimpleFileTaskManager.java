/*
 * Queues one-file downloads with the shared DownloadTaskListManager and, when each ends,
 * broadcasts its url, path, token and status as a single-file result. resetTaskPriority sends the
 * manager a task built from just the url and the new priority, with no path or callback.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;

/**
 * Downloads single files (app list, update answer) and broadcasts each result under its token.
 */
public class SimpleFileTaskManager {
    private Context mContext;

    public SimpleFileTaskManager(Context cx) {
        mContext = cx;
    }

    public void scheduleTask(String url, int priority, String filePath, String token) {
        DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo(url,
                filePath, priority, token, new DownloadTaskCallback() {
                    @Override
                    public void onDownloadFinish(String url, String filePath, String flag, int status, int errCode) {
                        // The token comes back as flag and is passed on here. errCode is not
                        // forwarded, and the fourth broadcast argument is always empty here.
                        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, "", flag,
                                AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, status);
                    }
                });
        DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
    }

    public void resetTaskPriority(String url, int priority) {
        DownloadTaskListManager.getInstance().resetTaskPriority(
                new DownloadTaskListManager.DownloadTaskInfo(url, null, priority, "", null));
    }
}
