package io.dcloud.common.util;

import android.content.Context;

import io.dcloud.streamdownload.DownloadTaskListManager;

public class BaseInfo {
	public static String sBaseVersion = "1.0.0";
	public static String sBaseResAppsPath = null;
	public static String sCacheFsAppsPath = null;
	/** The app folder that holds its files, with its separator. */
	public static final String APP_WWW_FS_DIR = "www/";
	public static String sConfigXML = "manifest.json";
	/** The app that the runtime starts first: the one the debug sync wrote last. */
	public static String sDefaultBootApp = null;
	public static boolean isFirstRun = true;
	/** Whether stream-app statistics are sent to the collect endpoint. */
	public static boolean sStreamAppStatistic = true;
	/** True in the helper build, whose shortcuts open the list activity. */
	public static boolean sForHelper = false;
	private static boolean sLoadingLaunchePage = false;

	/** Reads the base version from the control data when given. */
	public static void parseControl(String version, String appid) {
		if (version != null) {
			sBaseVersion = version;
		}
	}

	public static boolean useStreamAppStatistic(Context context) {
		return sStreamAppStatistic;
	}

	public static boolean isForQihooHelper(Context context) {
		return sForHelper;
	}

	/** The standard base is the runtime that this package itself is. */
	public static boolean isBase(Context context) {
		return "io.dcloud".equals(context.getPackageName());
	}

	/** While a launch page loads, downloads wait in the queue. */
	public static boolean isLoadingLaunchePage() {
		return sLoadingLaunchePage;
	}

	/** When the launch page has loaded, the queued downloads go on. */
	public static void setLoadingLaunchePage(boolean loading) {
		sLoadingLaunchePage = loading;
		if (!loading) {
			DownloadTaskListManager.getInstance().insertWaitingTasks();
		}
	}
}
