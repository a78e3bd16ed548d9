/*
 * Applies downloaded widget updates to an app's www folder and drives the network side of
 * updating. needImplementUpdate and implementUpdate look for update.wgtu or update.wgt in the
 * app's folder. A wgtu is unpacked into updateDir, its www contents are copied over the live
 * folder, and the paths it lists for removal are deleted. A wgt replaces the whole www folder by
 * rename. requestCheckUpdate fetches the check-update response on a background thread, and
 * downloadUpdateFile schedules update files on the shared DownloadTaskListManager and reports once
 * on the main thread after every scheduled file has finished.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppStreamUpdateManager implements IReflectAble {

    public static final String UPDATE_WGT_FILE_NAME = "update.wgt";
    public static final String UPDATE_WGTU_FILE_NAME = "update.wgtu";

    /**
     * True when either package file is present; it does not check that the file is a valid
     * archive.
     */
    public static boolean needImplementUpdate(String appid) {
        File wgt = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
        File wgtu = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
        return wgtu.exists() || wgt.exists();
    }

    public static boolean implementUpdate(String appid) {
        boolean isUpdated = false;
        File wgtu = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
        File wgt = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
        // A wgtu takes precedence: if both files exist only the wgtu is applied, and update.wgt is
        // left in place for a later call.
        if (wgtu.exists()) {
            isUpdated = implementWgtuUpdate(appid);
        } else if (wgt.exists()) {
            isUpdated = implementWgtUpdate(appid);
        }
        return isUpdated;
    }

    private static boolean implementWgtuUpdate(String appid) {
        File wgtu = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
        // Scratch folder for the unpacked package; it is deleted on both the failure and the
        // success path below.
        String tempPath = AppidUtils.getAppFilePathByAppid(appid) + "/updateDir/";
        String appWWWPath = AppidUtils.getWWWFilePathByAppid(appid);
        boolean isUpdated = false;
        InputStream nodeInputStream = null;
        XmlUtil.DHNode removeElement = null;
        try {
            ZipUtils.upZipFile(wgtu, tempPath);
            DHFile nodefile = DHFile.createFileHandler(tempPath + BaseInfo.WGTU_UPDATE_XML);
            nodeInputStream = DHFile.getInputStream(nodefile);
            XmlUtil.DHNode node = XmlUtil.XML_Parser(nodeInputStream);
            if (node != null) {
                XmlUtil.getAttributeValue(node, "appid");
                removeElement = XmlUtil.getElement(node, "remove");
            }
            // Reached only if unzipping and XML parsing threw nothing; a null root node still
            // counts as success and leaves removeElement null.
            isUpdated = true;
        } catch (Exception e) {
        } finally {
            IOUtil.close(nodeInputStream);
        }
        // A failed unpack or parse discards both the package and the scratch folder, so
        // needImplementUpdate stops reporting this package.
        if (!isUpdated) {
            wgtu.delete();
            StorageUtils.delete(new File(tempPath));
            return false;
        }
        // New and changed files are copied over the live folder first and removals run after, so a
        // path that is both shipped and listed for removal ends up deleted.
        DHFile.copyFile(tempPath + "www/", appWWWPath);
        ArrayList<XmlUtil.DHNode> list = XmlUtil.getElements(removeElement, "item");
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                XmlUtil.DHNode item = list.get(i);
                String path = XmlUtil.getAttributeValue(item, "path");
                String removePath = appWWWPath + "/" + path;
                try {
                    // Entries that resolve outside the www folder, such as a path of ../x, are
                    // skipped rather than deleted.
                    if (isInsideFolder(appWWWPath, removePath)) {
                        DHFile.deleteFile(removePath);
                    }
                } catch (IOException e) {
                    // A failed canonical path lookup skips only that item; the loop carries on
                    // with the rest.
                    e.printStackTrace();
                }
            }
        }
        wgtu.delete();
        StorageUtils.delete(new File(tempPath));
        return isUpdated;
    }

    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static boolean implementWgtUpdate(String appid) {
        File wgt = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
        boolean isUpdated = false;
        String appWWWPath = AppidUtils.getWWWFilePathByAppid(appid);
        String tempPath = AppidUtils.getAppFilePathByAppid(appid) + "/updateDir";
        try {
            ZipUtils.upZipFile(wgt, tempPath);
            // The old www folder is removed so that the unpacked folder can be renamed into its
            // place.
            StorageUtils.delete(new File(appWWWPath));
            // The result reflects only the rename; update.wgt is deleted only when the rename
            // succeeds, so otherwise needImplementUpdate keeps returning true.
            isUpdated = new File(tempPath).renameTo(new File(appWWWPath));
            if (isUpdated) {
                wgt.delete();
            }
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Runs the check on a new thread and calls callback from that thread, not from the main
     * thread.
     */
    public static void requestCheckUpdate(final Context context, final String appid,
                                          final String oldVersion, final CheckUpdateCallback callback) {
        Runnable r = new Runnable() {
            public void run() {
                String str = null;
                // With a null oldVersion no request is made and the callback receives null.
                if (oldVersion != null) {
                    HttpParams httpParams = new BasicHttpParams();
                    // Ten-second limits apply to connecting and to each socket read.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
                    HttpClient httpClient = new DefaultHttpClient(httpParams);
                    HttpGet httpGet = new HttpGet(AppStreamUpdateUtils.getCheckUpdateUrl(context, appid, oldVersion));
                    try {
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        // Only a 200 response yields a body; any other status or any exception
                        // leaves str null.
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            HttpEntity entity = httpResponse.getEntity();
                            InputStream in = entity.getContent();
                            str = getStringFromInputstream(in);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                    // Shutdown runs after every outcome of the request, because all exceptions are
                    // caught above.
                    httpClient.getConnectionManager().shutdown();
                }
                callback.onCheckUpdate(str, oldVersion);
            }
        };
        new Thread(r).start();
    }

    /**
     * Each non-empty urls[i] is downloaded to urlPaths[i]; empty entries are skipped, so urlPaths
     * must line up with urls by index.
     */
    public static void downloadUpdateFile(Context cx, String appid, String[] urls, String[] urlPaths, String oldVersion,
                                          final String updateVersion, final int type, final UpdateFileDownloadCallback callback) {
        // only non-empty urls are scheduled, so only those can report a finish
        int scheduledCount = 0;
        for (String u : urls) {
            if (!TextUtils.isEmpty(u)) {
                scheduledCount++;
            }
        }
        final int expectedCount = scheduledCount;
        DownloadTaskCallback downloadCallback = new DownloadTaskCallback() {
            // Counts down once per finished download, whatever its status, so the callback fires
            // after the last one even if some failed. Example: urls of a, empty, c give 2, and the
            // second finish triggers the callback. If no url is non-empty, nothing finishes and
            // the callback never runs.
            int sucCount = expectedCount;

            @Override
            public void onDownloadFinish(String url, final String filePath, String flag, int status, int code) {
                sucCount--;
                if (sucCount == 0) {
                    Runnable r = new Runnable() {
                        public void run() {
                            // The flag passed is whether urls[1] is non-empty, not whether the
                            // downloads succeeded.
                            callback.onUpdateFileDownload(!TextUtils.isEmpty(urls[1]));
                        }
                    };
                    // Posting to the main looper delivers this callback on the UI thread, unlike
                    // requestCheckUpdate.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(r);
                }
            }
        };
        for (int i = 0; i < urls.length; i++) {
            DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
            String url = urls[i];
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            info.filePath = urlPaths[i];
            // Priority 1 ranks these ahead of any task with a larger number, because the list
            // manager starts the smallest value first.
            info.priority = 1;
            info.url = url;
            info.callback = downloadCallback;
            // If the url is already waiting or downloading, only its priority changes and the
            // existing task keeps its own callback.
            DownloadTaskListManager.getInstance().scheduleTask(cx, info);
        }
    }

    /**
     * 将一个InputStream里面的数据读写到String里面
     */
    private static String getStringFromInputstream(InputStream in) {
        if (in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                fileContent.write(buffer, 0, len);
            }

            // The whole body is buffered in memory and decoded as UTF-8; any read failure returns
            // null, and the finally block closes the stream on every path.
            return fileContent.toString("UTF-8");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * json is the raw response body or null; oldVersion is handed back unchanged.
     */
    public interface CheckUpdateCallback {
        void onCheckUpdate(String json, String oldVersion);
    }

    public interface UpdateFileDownloadCallback {
        void onUpdateFileDownload(boolean allFileDownloaded);
    }

}
