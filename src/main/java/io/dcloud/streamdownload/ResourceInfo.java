package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * One file of a stream app: where it is fetched from and where it is kept.
 */
public class ResourceInfo {
    private String mUrl;
    private String mFilePath;
    private int mStatus = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
    private PageInfo mPageInfo;

    public ResourceInfo(String url, String relFilePath, String appid) {
        mUrl = url;
        mFilePath = AppidUtils.getFilePath(relFilePath, appid);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public PageInfo getPageInfo() {
        return mPageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        mPageInfo = pageInfo;
    }

    /** A resource is fetched with its page's priority. */
    public int getPriority() {
        return mPageInfo != null ? mPageInfo.getPriority() : AppStreamUtils.PRIORITY_MIN;
    }

    /** A file already on disk counts as downloaded. */
    public void refreshStatus() {
        if (StorageUtils.checkFileExist(mFilePath)) {
            mStatus = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
        }
    }

    /**
     * @param status a download result: 1 success, anything else failure
     * @return whether the status changed
     */
    public boolean onDownloadFinish(int status) {
        int newStatus = status == AppStreamUtils.CONTRACT_STATUS_SUCCESS
                ? AppStreamUtils.CONTRACT_STATUS_SUCCESS : AppStreamUtils.CONTRACT_STATUS_FAIL;
        boolean changed = newStatus != mStatus;
        mStatus = newStatus;
        return changed;
    }
}
