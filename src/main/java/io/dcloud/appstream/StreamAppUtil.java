/*
 * Static helpers for a stream-app host. They read images and text from the APK assets, convert dp
 * values and read the screen size, read the package label, version and name, log a seconds
 * timestamp, and test whether an app's www folder holds a non-empty manifest.json. The URL helpers
 * form a chain. getAppidString and getAppidFromScheme find the "s/" marker in a launch URL and
 * call getAppidFromString to cut out the appid. Both then rewrite the Intent's data so that only
 * part of the URL is passed on. The class keeps no fields beyond constant strings.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.util.EncodingUtils;

public class StreamAppUtil
{
        /**
         * Opens the asset at resPath and decodes it. If the asset can't be opened, the IOException
         * is printed and null is returned; BitmapFactory also returns null for a stream it can't
         * decode.
         */
        public static Bitmap getAssetsImage(String resPath, Context mActivity)
        {
                Bitmap bmReturnVal = null;
                try
                {
                        bmReturnVal = BitmapFactory
                                .decodeStream(mActivity.getAssets().open(resPath));
                }
                catch (IOException e)
                {
                        e.printStackTrace();
                }
                return bmReturnVal;
        }

        /**
         * Multiplies the dp value by the display density and truncates toward zero. For example,
         * 48 dp at density 1.5 gives 72, and 10 dp at density 1.33 gives 13.3, returned as 13.
         * StreamAppWaiting uses this to size its popup.
         */
        public static int getDeivceSuitablePixel(Activity activity, int nInValue)
        {
                DisplayMetrics metric = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
                float width = nInValue * metric.density; // dp 换算为像素
                return (int) width;
        }

        /**
         * Package-private. An app counts as installed only when STREAMAPP_KEY_ROOTPATH +
         * "apps/<appid>/www/" exists and its manifest.json is longer than zero bytes. A missing
         * folder, a missing file or an empty file all give false.
         */
        static boolean checkAppisInstalledByID(String sAppid)
        {
                boolean bIsInstalled = false;
        String sAppPath = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + sAppid
                + "/www/";
        File hFileHandle = new File(sAppPath);
        if (hFileHandle.exists())
        {
                // manifest.json 存在且非空才算已安装
                File hJsonPath = new File(sAppPath + "/manifest.json");
                if (hJsonPath.exists() && hJsonPath.length() > 0)
                {
                        bIsInstalled = true;
                }
        }
                return bIsInstalled;
        }

        /**
         * Returns the default display's width in pixels as a decimal string, e.g. "1080";
         * getDeviceScreenHeight does the same for the height.
         */
        public static String getDeviceScreenWidth(Activity actity)
        {
                DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                actity.getWindowManager().getDefaultDisplay()
                        .getMetrics(mDisplayMetrics);
                return String.valueOf(mDisplayMetrics.widthPixels);
        }

        public static String getDeviceScreenHeight(Activity actity)
        {
                DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                actity.getWindowManager().getDefaultDisplay()
                        .getMetrics(mDisplayMetrics);
                return String.valueOf(mDisplayMetrics.heightPixels);
        }

        /**
         * Sizes the buffer by available(), fills it with one read call and decodes it as UTF-8. On
         * an IOException the result is null, not an empty string.
         */
        public static String getAssetsHtmlString(String resPath, Context context)
        {
                String sReturnVal = null;
                try
                {
                        InputStream inputStream = context.getAssets().open(resPath);
                        int length = inputStream.available();
                        byte[] buffer = new byte[length];
                        inputStream.read(buffer);
                        sReturnVal = EncodingUtils.getString(buffer, "UTF-8");
                }
                catch (IOException e)
                {
                        e.printStackTrace();
                }

                return sReturnVal;
        }

        /**
         * The stamp is whole Unix seconds, so two steps less than a second apart print the same
         * value.
         */
        public static void printTimeLine(String sString)
        {
                Long timestmp = System.currentTimeMillis() / 1000;
                Logger.d("StreamApp_TimerLine", sString + " TMSTP: " + timestmp.toString());
        }

        /**
         * Returns the application label.
         */
        public static String getAppName(Activity mActivity)
        {
                PackageManager pm = mActivity.getPackageManager();

                String pAppName = mActivity.getApplicationInfo().loadLabel(pm)
                        .toString();
                return pAppName;
        }

        /**
         * Returns versionName, or null if the package lookup fails.
         */
        public static String getPackageVersionName(Activity mActivity)
        {
                String pVersionName = null;
                try
                {
                        // Flag 0 requests no extra package details; only versionName is read from
                        // the result.
                        pVersionName = mActivity.getPackageManager().getPackageInfo(
                                mActivity.getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                        e.printStackTrace();
                }
                return pVersionName;
        }

        public static String getPackageName(Activity mActivity)
        {
                return mActivity.getPackageName();
        }

        /**
         * Null input gives null. Otherwise the string is encoded as UTF-8 bytes, passed through
         * UnicodeInputStream with the platform default charset name, and turned back into a String
         * with the default charset. If encoding or reading fails, the result stays "" instead of
         * null.
         */
        public static String stringToUnicode(String sJson)
        {
                String sReturn = null;
                if (sJson == null)
                {
                        sReturn = null;
                }
                else
                {
                        sReturn = "";
                        InputStream pConfigIs = null;
                        try
                        {
                                pConfigIs = new ByteArrayInputStream(
                                        sJson.getBytes("UTF-8"));
                        }
                        catch (UnsupportedEncodingException e1)
                        {
                                e1.printStackTrace();
                        }
                        if (pConfigIs != null)
                        {
                                try
                                {
                                        pConfigIs = new UnicodeInputStream(pConfigIs,
                                                Charset.defaultCharset().name());
                                        sReturn = new String(IOUtil.getBytes(pConfigIs));
                                }
                                catch (IOException e)
                                {
                                        e.printStackTrace();
                                        Logger.e("parseConfig error=" + e.getMessage());
                                }
                        }
                }
                return sReturn;
        }

        /**
         * Marker that comes just before the appid in a stream-app path, e.g. "/s/abc/index.html".
         */
        private static final String PRE_APPID = "s/";

        /**
         * Host suffixes whose launch URLs getAppidString rewrites. The test is endsWith, so any
         * subdomain such as "m.dcloud.io" matches as well.
         */
        private static final String DCLOUD_IO = "dcloud.io";
        private static final String DCLOUD_NET_CN = "dcloud.net.cn";
        private static final String M3W_CN = "m3w.cn";
        private static final String MOBILE3W_COM = "mobile3w.com";
        public static String getAppidString(Intent intent)
        {
                // 读取启动参数
                String oriUrl = intent.getStringExtra("url");
                String appid = null;
                if (oriUrl == null)
                {
                        return null;
                }
                // Cuts everything up to and including the first "//", leaving the host followed by
                // the path.
                String url = oriUrl.substring(oriUrl.indexOf("//") + "//".length());
            int hostUrlPos = url.indexOf("/");
            // With no "/" after the host, or a "/" at index 0, there is no host/path split. appid
            // then stays null and the extra is kept.
            if (hostUrlPos > 0)
            {
                    int hostUrlLen = hostUrlPos;
                    String hostUrl = url;
                    if (hostUrlLen > 0)
                    {
                            hostUrl = url.substring(0, url.indexOf("/"));
                    }
                    String subUrl = url.substring(hostUrlPos);
                    // 仅流应用的主 host 才进行改写
                    if (hostUrl.endsWith(DCLOUD_IO) || hostUrl.endsWith(DCLOUD_NET_CN)
                            || hostUrl.endsWith(M3W_CN) || hostUrl.endsWith(MOBILE3W_COM))
                    {
                            // When the path has no usable "s/", getAppidFromString returns null
                            // and appid.length() throws. This catch absorbs that, so the Intent
                            // data is not changed and appid stays null.
                            try
                            {
                                    appid = getAppidFromString(subUrl);
                                    // 截取appid后面的地址
                                    subUrl = subUrl.substring(subUrl.indexOf(appid)
                                            + appid.length());
                                    // A leading "/" and then a leading "?" are each stripped once,
                                    // so "/?a=1" becomes "a=1". The rest becomes the Intent data
                                    // only when it is non-empty.
                                    if (subUrl.startsWith("/"))
                                    {
                                            subUrl = subUrl.substring(1);
                                    }
                                    if (subUrl.startsWith("?"))
                                    {
                                            subUrl = subUrl.substring(1);
                                    }
                                    if (!TextUtils.isEmpty(subUrl))
                                    {
                                            intent.setData(Uri.parse(subUrl));
                                    }
                            }
                            catch (Exception e)
                            {
                                    e.printStackTrace();
                            }
                    }
            }
            // The "url" extra is removed only when an appid was found. Other hosts and failed
            // parses leave it in place.
            if (!TextUtils.isEmpty(appid))
            {
                    intent.removeExtra("url");
            }
            return appid;
        }


        /**
         * 从包含有appid的url中解析出appid信息
         */
        public static String getAppidFromString(String url)
        {
                // Takes the text after the first "s/" up to the first "?" (or the end), then up to
                // the first "/". For example, "/s/abc/x?y" gives "abc". An "s/" that comes only
                // after the "?" belongs to the query and marks no appid, and neither does a URL with
                // no "s/": the result is null.
                int p_end = url.indexOf("?");
                int p_start = url.indexOf(PRE_APPID);
                String appid = null;
                // Only p_end > 0 counts as a query, so a "?" at index 0 is ignored. For example,
                // "?s/abc" still gives "abc".
                if (p_start < 0 || (p_end > 0 && p_start > p_end))
                {
                        return null;
                }
                if (p_end > 0)
                {
                        appid = url.substring(p_start + PRE_APPID.length(), p_end);
                }
                else
                {
                        appid = url.substring(p_start + PRE_APPID.length());
                }
                int p = appid.indexOf("/");
                // p > 0 keeps a leading "/" from cutting the appid to an empty string. For
                // "s//abc" the cut text "/abc" is returned whole.
                if (p > 0)
                {
                        appid = appid.substring(0, p);
                }
                return appid;
        }

        /**
         * Works on the Intent's data string instead of the "url" extra. Without an "s/" before the
         * first "?", the data is left unchanged and null is returned.
         */
        public static String getAppidFromScheme(Intent intent)
        {
                String uri = intent.getDataString();
                int p_e = uri.indexOf("?");
                int p_s = uri.indexOf(PRE_APPID);
                String appid = null;
                String queryUrl = null;
                // An "s/" that comes only after the "?" belongs to the query and marks no appid.
                if (p_s >= 0 && (p_e <= 0 || p_s < p_e))
                {
                        if (p_e > 0)
                        {
                                queryUrl = uri.substring(p_e + 1);
                                // The kept "?" at the end of subUrl makes getAppidFromString stop
                                // the appid there.
                                String subUrl = uri.substring(p_s, p_e + 1);
                                appid = StreamAppUtil.getAppidFromString(subUrl);
                        }
                        else
                        {
                                queryUrl = "";
                                // With no query, the appid runs from just after "s/" to the next
                                // "/" or to the end of the string.
                                appid = uri.substring(p_s + PRE_APPID.length());
                                int p = appid.indexOf("/");
                                if (p > 0)
                                {
                                        appid = appid.substring(0, p);
                                }
                        }
                        String n_uri = uri.substring(0, p_s) + queryUrl;
                        // 重新设置
                        intent.setData(Uri.parse(n_uri));
                }
                return appid;
        }
}
