/*
 * Holds one page of a streamed app: its URL, resolved local path, the titles of pages that refer
 * to it, the resources it needs, and a link back to the owning AppInfo. The page's status is
 * derived from its resources: refreshStatus can refresh each ResourceInfo first, then folds their
 * statuses into one page status. getReferPages resolves the stored titles against the owning app's
 * page list, so it finds pages only after setAppInfo has been called. checkDownloadFile unpacks
 * the app's index.zip into the www directory and then reports which resources are still not
 * downloaded.
 */
package io.dcloud.streamdownload;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class PageInfo {
    // 页面url
    private String mUrl;

    // 页面保存路径
    private String mFilePath;

    // 应用id
    private String mAppid;

    // 页面标题
    private String mTitle;

    // 下载优先级
    private int mPriority;

    // 被引用优先级
    private int mReferPriority;

    // 是否是首页
    private boolean mMainPage;

    // 页面下载状态
    private int mStatus;

    // 被引用页面列表
    private List<String> mReferPageTitles = new ArrayList<String>();

    // 页面引用资源列表
    private List<ResourceInfo> mResourceInfos = new ArrayList<ResourceInfo>();

    // 页面所在应用
    private AppInfo mAppInfo;

    // 如果服务器提供index.zip，记录地址
    private String mZipUrl;

    /**
     * New pages start untitled, not the main page, unfinished, with the lowest download priority
     * and the app-list refer priority; the parser overrides most of these. The relative path
     * becomes an absolute one under the app's directory through AppidUtils.getFilePath.
     */
    public PageInfo(String url, String relFilePath, String appid) {
        mTitle = "";
        mPriority = AppStreamUtils.PRIORITY_MIN;
        mReferPriority = AppStreamUtils.PRIORITY_APP_LIST;
        mMainPage = false;
        mStatus = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;

        mUrl = url;
        mFilePath = AppidUtils.getFilePath(relFilePath, appid);
        mAppid = appid;
    }

    public String getAppid() {
        return mAppid;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isMainPage() {
        return mMainPage;
    }

    public void setMainPage(boolean mainPage) {
        mMainPage = mainPage;
    }
    public int getReferPriority() {
        return mReferPriority;
    }

    public void setReferPriority(int priority) {
        mReferPriority = priority;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppInfo appTask) {
        mAppInfo = appTask;
    }

    public String getUrl() {
        return mUrl;
    }

    public void addReferPage(String pageTitle) {
        mReferPageTitles.add(pageTitle);
    }

    public void removeReferPage(String pageTitle) {
        // List.remove drops only the first matching title, so a title added twice must be removed
        // twice.
        mReferPageTitles.remove(pageTitle);
    }

    public void clearReferPages() {
        mReferPageTitles.clear();
    }

    public void addResourceInfo(ResourceInfo task) {
        mResourceInfos.add(task);
    }

    public void removeResourceInfo(ResourceInfo task) {
        mResourceInfos.remove(task);
    }

    public void clearResourceInfos() {
        mResourceInfos.clear();
    }

    public List<ResourceInfo> getResourceInfos() {
        // Returns the live list, not a copy; adding or removing through it changes this page's
        // resources.
        return mResourceInfos;
    }

    public List<PageInfo> getReferPages() {
        // Titles are matched by equality against every page of the app, in the order the titles
        // were added. A title shared by two pages yields both, a repeated title yields repeats,
        // and an unset app gives an empty list.
        List<PageInfo> targetPages = new ArrayList<PageInfo>();

        if (mAppInfo != null) {
            List<PageInfo> allPages = mAppInfo.getPageInfos();
            for (String pageTitle : mReferPageTitles) {
                for (PageInfo pageInfo : allPages) {
                    if (pageInfo.getTitle().equals(pageTitle)) {
                        targetPages.add(pageInfo);
                    }
                }
            }
        }

        return targetPages;
    }

    /**
     *
     * @param recursive : if true, refresh the status of every resource first.
     * @return : has status refreshed
     */
    public boolean refreshStatus(boolean recursive) {
        // Starts as changed and is cleared only if the final status equals the one held on entry.
        boolean isStatusChanged = true;

        // 递归时先刷新每个资源的状态
        if (recursive) {
            // Non-recursive calls trust the statuses already stored on the resources.
            for (ResourceInfo resource : mResourceInfos) {
                resource.refreshStatus();
            }
        }

        int originStatus = mStatus;
        boolean finishedFlag = true;
        boolean failedFlag = false;
        // Any failed resource wins and stops the scan; otherwise one unfinished resource keeps the
        // page from success. An empty resource list leaves finishedFlag true, so such a page
        // counts as succeeded.
        for (ResourceInfo resourceInfo : mResourceInfos) {
            if (resourceInfo.getStatus() == AppStreamUtils.CONTRACT_STATUS_FAIL) {// 如果有任何文件下载失败，直接标记失败
                failedFlag = true;
                finishedFlag = false;
                break;
            } else if (resourceInfo.getStatus() == AppStreamUtils.CONTRACT_STATUS_UNFINISHED) {// 如果有任何文件未完成，直接标记未完成
                finishedFlag = false;
            }
        }

        // When some resources are unfinished and none failed, neither branch runs and the previous
        // page status is kept. Example: statuses SUCCESS and UNFINISHED leave an UNFINISHED page
        // unchanged and return false; SUCCESS and FAIL set FAIL and return true.
        if (failedFlag) {
            mStatus = AppStreamUtils.CONTRACT_STATUS_FAIL;
        } else if (finishedFlag){
            mStatus = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
        }

        if (mStatus == originStatus) {
            isStatusChanged = false;
        }

        return isStatusChanged;
    }

    public String getZipUrl() {
        return mZipUrl;
    }

    public void setZipUrl(String mZipUrl) {
        this.mZipUrl = mZipUrl;
    }

    public List<ResourceInfo> checkDownloadFile(){
        List<ResourceInfo> downloaderrors = new ArrayList<ResourceInfo>();
        // Needs setAppInfo to have been called, since both the zip path and the target directory
        // are built from the owning app's appid.
        String zipFilePath = AppStreamUtils.getIndexZipFilePath(getAppInfo().getAppid());
        try {
            // Unzip errors are only logged and recorded; the method goes on to the per-resource
            // check either way.
            ZipUtils.upZipFile(new File(zipFilePath),AppidUtils.getWWWFilePathByAppid(getAppInfo().getAppid())+"/");
        } catch (ZipException e) {
            TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(15, 2);
            TestUtil.PointTime.addErrorInfo(errorInfo);
            e.printStackTrace();
        } catch (IOException e) {
            TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(10, 2);
            TestUtil.PointTime.addErrorInfo(errorInfo);
            e.printStackTrace();
        }
        // Files the zip did not bring, or all of them when it failed, are downloaded one by one.
        for(ResourceInfo info : mResourceInfos){
            // Each resource is refreshed after the unzip, so its status is read again rather than
            // taken from before the zip was unpacked.
            info.refreshStatus();
            if (info.getStatus() != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
                downloaderrors.add(info);
            }
        }
        return downloaderrors;
    }
}
