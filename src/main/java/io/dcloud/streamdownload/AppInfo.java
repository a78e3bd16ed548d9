/*
 * Tracks the download state of one app, identified by URL and appid, as a main page plus a list of
 * other pages, each PageInfo carrying its own resources and status. Callers set the main page and
 * fill the page list, then call refreshStatus to fold the page statuses into this app's status
 * using the INFO_STATUS constants. getResourceInfos gathers the resources of the listed pages into
 * one list.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * app信息
 */
public class AppInfo {
    public static final int INFO_STATUS_UNFINISHED = 0;
    public static final int INFO_STATUS_FINISHED_SUCCESS = 1;
    public static final int INFO_STATUS_FINISHED_ERROR = 2;

    private String mUrl;
    private String mAppid;

    //任务优先级
    private int mPriority;

    //任务状态，取INFO_STATUS_***
    private int mStatus = 0;

    //主页面信息响应是否成功
    private boolean mMainPageInfoSuc = false;

    //此app的主页面
    private PageInfo mMainPageInfo = null;
    //app页面列表
    private List<PageInfo> mPageInfos = new ArrayList<>();

    public AppInfo(String url, String appid) {
        mUrl = url;
        mAppid = appid;
    }

    public void setAppid(String appid) {
        mAppid = appid;
    }

    public String getAppid() {
        return mAppid;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Builds a new list on each call from the pages in mPageInfos only, so the main page's
     * resources appear only if that page was also added to the list.
     */
    public List<ResourceInfo> getResourceInfos() {
        List<ResourceInfo> resourceInfos = new ArrayList<>();

        Iterator<PageInfo> iterator = mPageInfos.iterator();
        while (iterator.hasNext()) {
            PageInfo pageInfo = iterator.next();
            resourceInfos.addAll(pageInfo.getResourceInfos());
        }

        return resourceInfos;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public void addPageInfo(PageInfo task) {
        mPageInfos.add(task);
    }

    public void removePageInfo(PageInfo task) {
        mPageInfos.remove(task);
    }

    public void clearPageInfos() {
        mPageInfos.clear();
    }

    /**
     * Returns the live list, so changes made through it alter this app's pages and the next
     * refreshStatus result.
     */
    public List<PageInfo> getPageInfos() {
        return mPageInfos;
    }

    public boolean isMainPageInfoSuc() {
        return mMainPageInfoSuc;
    }

    public void setMainPageInfoSuc(boolean mainPageInfoSuc) {
        mMainPageInfoSuc = mainPageInfoSuc;
    }

    public PageInfo getMainPageInfo() {
        return mMainPageInfo;
    }

    public void setMainPageInfo(PageInfo pageInfo) {
        mMainPageInfo = pageInfo;
    }

    /**
     * 刷新状态
     *
     * @param recursively 是否级联刷新
     * @return 状态是否发生变化
     */
    public boolean refreshStatus(boolean recursively) {
        // Pages are refreshed before their statuses are read, so the checks below see current
        // values.
        if (recursively) {
            Iterator<PageInfo> iterator = mPageInfos.iterator();
            while (iterator.hasNext()) {
                PageInfo pageInfo = iterator.next();
                pageInfo.refreshStatus(true);
            }
            mMainPageInfo.refreshStatus(true);
        }

        // mMainPageInfo must be set before this call, or the status reads below throw
        // NullPointerException whether or not recursively is true.
        int originStatus = mStatus;
        int resultStatus = INFO_STATUS_FINISHED_SUCCESS;
        if (mMainPageInfo.getStatus() == INFO_STATUS_FINISHED_ERROR) {
            resultStatus = INFO_STATUS_FINISHED_ERROR;
        }

        if (mMainPageInfo.getStatus() == INFO_STATUS_UNFINISHED) {
            resultStatus = INFO_STATUS_UNFINISHED;
        }

        // The other pages are checked only when the main page succeeded; an error page stops the
        // scan, while an unfinished page is noted and the scan goes on, so pages [UNFINISHED,
        // ERROR] give ERROR.
        if (resultStatus == INFO_STATUS_FINISHED_SUCCESS) {
            Iterator<PageInfo> iterator = mPageInfos.iterator();
            while (iterator.hasNext()) {
                PageInfo pageInfo = iterator.next();
                if (pageInfo.getStatus() == INFO_STATUS_FINISHED_ERROR) {
                    resultStatus = INFO_STATUS_FINISHED_ERROR;
                    break;
                }

                if (pageInfo.getStatus() == INFO_STATUS_UNFINISHED) {
                    resultStatus = INFO_STATUS_UNFINISHED;
                }
            }
        }

        // 未完成时保留原状态
        if (resultStatus != INFO_STATUS_UNFINISHED) {
            mStatus = resultStatus;
        }
        // An unfinished result is never stored, so once finished the status can switch between
        // success and error but never returns to 0; true means a finished value replaced a
        // different one, e.g. 0 to 2.
        boolean changed = (mStatus != originStatus);
        return changed;
    }
}
