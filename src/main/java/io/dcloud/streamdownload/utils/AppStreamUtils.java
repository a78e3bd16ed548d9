/*
 * Defines the download broadcast contract, status codes and priorities, and answers status
 * questions about stream apps. parseAppJson turns the app's appstream.json into an AppInfo holding
 * a main page, titled pages and an optional idle pseudo-page, each with ResourceInfo entries whose
 * paths are checked against the app directory. The status checks first look for the app
 * directory's completion marker and otherwise consult an AppInfo taken from a one-entry static
 * cache, parsing the JSON on a miss. Broadcasts carry status, url, file path, appid, flag and type
 * as extras under an action prefixed with the package name.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStreamUtils implements IReflectAble {

    // 离线下载完成通知常量
    public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";
    public static final String CONTRACT_INTENT_EXTRA_STATUS = "status"; // intent.getIntExtra, int
    public static final String CONTRACT_INTENT_EXTRA_URL = "url"; // intent.getStringExtra, String
    public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath"; // intent.getStringExtra, String
    public static final String CONTRACT_INTENT_EXTRA_APPID = "appid"; // intent.getStringExtra, String
    public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag"; // intent.getStringExtra, String
    public static final String CONTRACT_INTENT_EXTRA_TYPE = "type"; // intent.getIntExtra, int
    /**
     * NOT_FOUND is produced only by checkPageStatus; checkAppStatus maps unexpected values to FAIL
     * and checkPageOrResourceStatus turns NOT_FOUND into a resource check.
     */
    public static final int CONTRACT_STATUS_UNFINISHED = 0; // 未下载完成或未开始下载
    public static final int CONTRACT_STATUS_SUCCESS = 1; // 已下载完成
    public static final int CONTRACT_STATUS_FAIL = 2; // 下载失败
    public static final int CONTRACT_STATUS_NOT_FOUND = 3; // 未找到
    public static final int CONTRACT_TYPE_SINGLE_FILE = 0; // 单文件下载
    public static final int CONTRACT_TYPE_ZIP_FILE = 1; // wgt下载
    public static final int CONTRACT_TYPE_STREAM_JSON = 2; // 流应用 下载json
    public static final int CONTRACT_TYPE_STREAM_PAGE = 3; // 流应用 下载页面
    public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4; // 流应用 下载应用首页。
    public static final int CONTRACT_TYPE_STREAM_APP = 5; // 流应用 下载整个应用

    // 系统其他常量
    public static final String URL_ROOT = "http://stream.example";
    /**
     * PageInfo starts with PRIORITY_MIN and PRIORITY_APP_LIST; parseAppJson then gives the main
     * page MIN, titled pages NORMAL and the idle page MAX.
     */
    public static final int PRIORITY_APP_LIST = 0;
    public static final int PRIORITY_MIN = 1;
    public static final int PRIORITY_NORMAL = 100;
    public static final int PRIORITY_MAX = 200;
    /**
     * Caches only the last parsed app; asking for a different appid replaces it, and a failed
     * parse stores null.
     */
    private static AppInfo sAppInfoCache = null;

    /**
     * To send broadcast of download completed.
     *
     * @param cx       :
     * @param url      : url of file downloaded.
     * @param filePath : filepath of file downloaded.
     * @param appid    :
     * @param status   : result of download, come from CONTRACT_STATUS_*
     */
    public static void sendDownloadFinishBroadcast(Context cx, String url, String filePath,
                                                   String appid, String flag, int type, int status) {
        // No target component or permission is set, so any receiver registered for the action gets
        // it.
        Intent intent =
                new Intent(cx.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_STATUS, status);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_URL, url);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FILE, filePath);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_APPID, appid);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FLAG, flag);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_TYPE, type);
        cx.sendBroadcast(intent);
    }

    private static AppInfo getAppInfo(String appid) {

        // On a hit the cached tree is refreshed recursively before use, so statuses are recomputed
        // instead of served as they were at parse time.
        if (sAppInfoCache != null && appid.equals(sAppInfoCache.getAppid())) {
            sAppInfoCache.refreshStatus(true);
            return sAppInfoCache;
        }

        String jsonPath = AppStreamUtils.getJsonFilePath(appid);
        // A miss reparses the app's appstream.json; because null is cached too, the next call
        // after a failed parse tries again.
        sAppInfoCache = AppStreamUtils.parseAppJson(jsonPath, appid);
        return sAppInfoCache;
    }
    //检查文件路径是否有效
    public static boolean checkFilepathValidity(String filepath) {
        boolean result = false;

        String appid = AppidUtils.getAppidByFilepath(filepath);
        AppInfo appInfo = getAppInfo(appid);
        if (appInfo != null) {
            List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
            if (filepath.startsWith("file://")) {
                filepath = filepath.substring("file://".length());
            }

            // True only on an exact string match with one of the app's resource paths; an existing
            // file not listed in the JSON yields false.
            for (ResourceInfo resourceInfo : resourceInfos) {
                if (filepath.equals(resourceInfo.getFilePath()) ) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // 检查整个流应用下载状态
    public static int checkAppStatus(String appid) {
        int result = AppStreamUtils.CONTRACT_STATUS_FAIL;

        // The completion marker short-circuits the check without reading the JSON.
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
            result = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
        } else {
            AppInfo appInfo = getAppInfo(appid);
            if (appInfo == null) {
                result = AppStreamUtils.CONTRACT_STATUS_FAIL;
            } else {
                // Any value other than SUCCESS or UNFINISHED, including NOT_FOUND, is reported as
                // FAIL.
                switch (appInfo.getStatus()) {
                    case AppStreamUtils.CONTRACT_STATUS_SUCCESS:
                        result = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
                        break;
                    case AppStreamUtils.CONTRACT_STATUS_UNFINISHED:
                        result = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
                        break;
                    case AppStreamUtils.CONTRACT_STATUS_FAIL:
                        result = AppStreamUtils.CONTRACT_STATUS_FAIL;
                        break;
                    default:
                        result = AppStreamUtils.CONTRACT_STATUS_FAIL;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * To check the status of a stream page or resource in app
     *
     * @param filePath : filePath of the page or resource
     * @return
     */
    public static int checkPageOrResourceStatus(String filePath, String appid) {
        int result = 0;

        // The order matters: a missing file is FAIL even while its download is pending, the marker
        // then wins, and only after that are page and resource statuses consulted.
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }

        File f = new File(filePath);
        if (!f.exists()) {
            LogUtils.debugStreamMsg(
                    "AppStreamUtils#checkPageOrResourceStatus : not exist " + filePath);
            result = AppStreamUtils.CONTRACT_STATUS_FAIL;
        } else if (StorageUtils.checkDirResourceComplete(
                AppidUtils.getAppFilePathByAppid(appid))) {
            result = CONTRACT_STATUS_SUCCESS;
        } else {
            result = checkPageStatus(filePath, appid);
            // A path that is not a page falls back to checkResourceStatus, which returns SUCCESS
            // because the file was already found to exist. Example: an existing image listed only
            // as a resource reports SUCCESS.
            if (result == AppStreamUtils.CONTRACT_STATUS_NOT_FOUND) {
                LogUtils.debugStreamMsg(
                        "AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
                result = checkResourceStatus(filePath);
            }
        }

        return result;
    }

    /**
     * To check the status of a stream page in app
     *
     * @param filePath : filePath of the page
     * @return
     */
    public static int checkPageStatus(String filePath, String appid) {
        int result = AppStreamUtils.CONTRACT_STATUS_FAIL;
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
            result = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
        } else {
            // With no parsable app the result stays FAIL; NOT_FOUND comes back only when the app
            // parsed but no page has exactly this path.
            AppInfo appInfo = getAppInfo(appid);

            if (appInfo != null) {
                if (filePath.startsWith("file://")) {
                    filePath = filePath.substring("file://".length());
                }
                List<PageInfo> pageInfos = appInfo.getPageInfos();

                for (PageInfo pageInfo : pageInfos) {
                    if (pageInfo.getFilePath().equals(filePath)) {
                        switch (pageInfo.getStatus()) {
                            case AppStreamUtils.CONTRACT_STATUS_SUCCESS:
                                result = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
                                break;
                            case AppStreamUtils.CONTRACT_STATUS_UNFINISHED:
                                result = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
                                break;
                            case AppStreamUtils.CONTRACT_STATUS_FAIL:
                                result = AppStreamUtils.CONTRACT_STATUS_FAIL;
                                break;
                            default:
                                result = AppStreamUtils.CONTRACT_STATUS_FAIL;
                                break;
                        }
                        // Returns at the first page whose path matches.
                        return result;
                    }
                }
                result = AppStreamUtils.CONTRACT_STATUS_NOT_FOUND;
            }
        }

        return result;
    }

    /**
     * To check the status of a stream resource in app
     *
     * @param filePath : filePath of the resource
     * @return
     */
    public static int checkResourceStatus(String filePath) {
        // Looks only at file existence; any existing file, whatever its size, counts as SUCCESS.
        int result = AppStreamUtils.CONTRACT_STATUS_SUCCESS;

        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }

        File f = new File(filePath);
        if (f.exists()) {
            result = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
        } else {
            result = AppStreamUtils.CONTRACT_STATUS_FAIL;
        }

        return result;
    }

    public static AppInfo parseAppJson(String jsonPath, String appid) {

        String jsonStr = "";
        try {
            // A missing file gives null bytes and leaves the text empty, which the JSON parse
            // below rejects, so the method returns null. Bytes are decoded with the platform
            // default charset.
            byte[] b = DHFile.readAll(jsonPath);
            if (b != null) {
                jsonStr = new String(b);
            } else {
                LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : FileNotFoundException.");
            }
        } catch (Exception e) {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : IOException.");
            e.printStackTrace();
            TestUtil.PointTime.addErrorInfo(
                    new TestUtil.DCErrorInfo(14, 1));
            return null;
        }

        AppInfo appInfo = null;

        try {
            JSONObject appJson = new JSONObject(jsonStr);
            // rooturl is required; without it getString throws and the whole parse yields null. It
            // is joined to paths by plain concatenation, so any separator must already be part of
            // it.
            String rootUrl = appJson.getString("rooturl");
            appInfo = new AppInfo(rootUrl, appid);
            appInfo.setAppid(appid);

            // parse main page
            JSONObject mainPageJson = appJson.optJSONObject("index");
            // The index entry is optional, but one without href rejects the whole app.
            if (mainPageJson != null) {
                PageInfo pageInfo = parsePageJson(mainPageJson, rootUrl, appid);
                if (pageInfo == null) {
                    throw new JSONException("index without href");
                }
                appInfo.setMainPageInfo(pageInfo);
                pageInfo.setAppInfo(appInfo);
                pageInfo.setPriority(AppStreamUtils.PRIORITY_MIN);
                pageInfo.setMainPage(true);

                // The zip URL is kept only when the key exists with a non-null value.
                if (!mainPageJson.isNull("zip")) {
                    pageInfo.setZipUrl(mainPageJson.optString("zip"));
                }
            }

            // parse normal page
            JSONObject pages = appJson.optJSONObject("pages");
            if (pages != null) {
                // Each key of pages becomes a page title; entries without href are skipped, while
                // a page path outside the app directory makes parsePageJson throw and rejects the
                // whole app.
                Iterator<String> titles = pages.keys();
                while (titles.hasNext()) {
                    String curTitle = titles.next();
                    JSONObject jsonPage = pages.getJSONObject(curTitle);
                    PageInfo pageInfo = parsePageJson(jsonPage, rootUrl, appid);
                    if (pageInfo == null) {
                        continue;
                    }
                    pageInfo.setTitle(curTitle);
                    pageInfo.setAppInfo(appInfo);
                    pageInfo.setPriority(AppStreamUtils.PRIORITY_NORMAL);

                    appInfo.addPageInfo(pageInfo);
                }
            }

            // parse idle resources
            JSONObject idleJson = appJson.optJSONObject("idle");
            if (idleJson != null) {
                // Idle resources are grouped under a pseudo-page titled idle, whose own path is
                // never checked and which gets no href resource.
                String url = rootUrl + "idle";
                String filepath = "idle";
                PageInfo pageInfo = new PageInfo(url, filepath, appid);

                JSONArray resources = idleJson.optJSONArray("resources");
                if (resources != null) {
                    for (int j = 0; j < resources.length(); j++) {
                        String urlResource = resources.optString(j);
                        if (!(urlResource.equals(""))) {
                            String urlPage_file = urlResource;
                            urlResource = rootUrl + encodeSomeChar(urlResource);
                            ResourceInfo resourceInfo =
                                    new ResourceInfo(urlResource, urlPage_file, appid);
                            // Unlike a page's own path, a resource resolving outside the app
                            // directory is dropped silently instead of rejecting the app.
                            if (!isInsideAppDir(resourceInfo.getFilePath(), appid)) {
                                continue;
                            }
                            if (StorageUtils.checkFileExist(resourceInfo.getFilePath())) {
                                resourceInfo.setStatus(CONTRACT_STATUS_SUCCESS);
                            }
                            pageInfo.addResourceInfo(resourceInfo);
                            resourceInfo.setPageInfo(pageInfo);
                        }
                    }
                }

                pageInfo.setTitle("idle");
                pageInfo.setAppInfo(appInfo);
                pageInfo.setPriority(AppStreamUtils.PRIORITY_MAX);
                appInfo.addPageInfo(pageInfo);
            }

            // Runs once the tree is complete, so page and app statuses are derived from the
            // resources just built.
            appInfo.refreshStatus(true);
        } catch (JSONException e) {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : JSONException.");
            // Any JSON error discards the partly built AppInfo, so callers get either a complete
            // tree or null.
            appInfo = null;
            TestUtil.PointTime.addErrorInfo(
                    new TestUtil.DCErrorInfo(14, 1));
        }

        return appInfo;
    }

    /**
     * encode string
     * @param urlPage
     * @return
     */

    static String encodeSomeChar(String urlPage){

        // Replacing % first keeps the escapes added by later lines from being escaped again.
        // Example: "a b%.html" becomes "a%20b%25.html"; with % handled last, the %20 would turn
        // into %2520. Characters not listed, such as slashes or non-ASCII text, pass through
        // unchanged.
        String urlPage_encode = urlPage;
        urlPage_encode = urlPage_encode.replace("%","%25");
        urlPage_encode = urlPage_encode.replace(" ","%20");
        urlPage_encode = urlPage_encode.replace("#","%23");
        urlPage_encode = urlPage_encode.replace("+","%2b");
        urlPage_encode = urlPage_encode.replace("?","%3f");
        urlPage_encode = urlPage_encode.replace("&","%26");
        urlPage_encode = urlPage_encode.replace("=","%3d");
        return urlPage_encode;
    }

    private static boolean isInsideAppDir(String filePath, String appid) {
        if (filePath == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." segments and symbolic links before the prefix test. The
            // separator is appended so a sibling such as "/data/app12" does not count as inside
            // "/data/app1"; the directory itself also fails, since it lacks the trailing
            // separator. A null path or an I/O error gives false.
            String base = new File(AppidUtils.getAppFilePathByAppid(appid)).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    //解析page
    private static PageInfo parsePageJson(JSONObject jsonPage, String rootUrl, String appid)
            throws JSONException {
        PageInfo pageInfo = null;

        // A page without href yields null, which callers treat as a missing page.
        String urlPage = jsonPage.optString("href");
        if (!(urlPage.equals(""))) {
            String urlPage_file = urlPage;
            urlPage = rootUrl + encodeSomeChar(urlPage);
            pageInfo = new PageInfo(urlPage, urlPage_file, appid);

            // The page's own file is also its first resource, so the page cannot succeed until
            // that file is done; both its page path and resource path must lie inside the app
            // directory, or the whole parse fails.
            ResourceInfo hrefInfo = new ResourceInfo(urlPage, urlPage_file, appid);
            String filePath = hrefInfo.getFilePath();
            if (!isInsideAppDir(pageInfo.getFilePath(), appid)
                    || !isInsideAppDir(filePath, appid)) {
                throw new JSONException("invalid page path : " + urlPage_file);
            }
            if (StorageUtils.checkFileExist(filePath)) {
                hrefInfo.setStatus(CONTRACT_STATUS_SUCCESS);
            }

            pageInfo.addResourceInfo(hrefInfo);
            hrefInfo.setPageInfo(pageInfo);

            // 读取资源
            JSONArray resources = jsonPage.optJSONArray("resources");
            if (resources != null) {
                for (int j = 0; j < resources.length(); j++) {
                    String urlResource = resources.optString(j);
                    if (!(urlResource.equals(""))) {
                        String urlPage_filePath = urlResource;
                        urlResource = rootUrl + encodeSomeChar(urlResource);
                        ResourceInfo resourceInfo =
                                new ResourceInfo(urlResource, urlPage_filePath, appid);
                        if (!isInsideAppDir(resourceInfo.getFilePath(), appid)) {
                            continue;
                        }
                        // Unlike the href and idle resources, these are not marked from disk here.
                        pageInfo.addResourceInfo(resourceInfo);
                        resourceInfo.setPageInfo(pageInfo);
                    }
                }
            }

            // 读取引用页面
            JSONArray refers = jsonPage.optJSONArray("refer");
            if (refers != null) {
                for (int j = 0; j < refers.length(); j++) {
                    String pageTitle = refers.optString(j);
                    // Empty refer titles are ignored; the rest are resolved to pages later by
                    // PageInfo.getReferPages.
                    if (!pageTitle.equals("")) {
                        pageInfo.addReferPage(pageTitle);
                    }
                }
            }

            // 读取引用优先级
            int referPriority = jsonPage.optInt("priority", AppStreamUtils.PRIORITY_MIN);
            pageInfo.setReferPriority(referPriority);
        }

        return pageInfo;
    }

    public static String getJsonUrl(String appid, Context cx) {
        TelephonyManager telephonyManager = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        // Without the telephony service the device id stays empty in the query.
        if (telephonyManager != null) {
            imei = telephonyManager.getDeviceId();
        }

        String md = null;
        try {
            md = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only the model name is URL-encoded; every other value is appended as it is.
        StringBuilder sb = new StringBuilder();
        sb.append("http://stream.example/resource/stream")
                .append("?appid=").append(appid)
                .append("&imei=").append(imei)
                .append("&net=").append(NetworkTypeUtil.getNetworkType(cx))
                .append("&vb=").append(TestUtil.PointTime.getBaseVer(cx))
                .append("&md=").append(md)
                .append("&os=").append(Build.VERSION.SDK_INT);
        return sb.toString();
    }

    public static String getJsonFilePath(String appid) {

        String appPath = AppidUtils.getAppFilePathByAppid(appid);
        // This fixed file under the app directory is what getAppInfo parses on a cache miss.
        return appPath + "/appstream.json";
    }


    public static String getIndexZipFilePath(String appid) {
        String appPath = AppidUtils.getAppFilePathByAppid(appid);
        // This fixed file under the app directory is what PageInfo.checkDownloadFile unpacks into
        // the www directory.
        return appPath + "/index.zip";
    }
}
