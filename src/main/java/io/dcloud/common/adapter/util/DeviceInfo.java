package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

public class DeviceInfo {
	/** The one root of all apps' files, ending in "/". */
	public static String sBaseFsRootPath = null;
	public static Context sApplicationContext = null;

	/**
	 * Sets the root that the center, the download service and the debug sync share: the parent of
	 * the app's external files folder, as WebSocketService gives it to PullManager. Apps live under
	 * its "apps/" folder.
	 */
	public static void initPath(Context context) {
		sApplicationContext = context.getApplicationContext();
		sBaseFsRootPath = context.getExternalFilesDir(null).getParentFile().getPath() + "/";
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath;
		BaseInfo.sBaseResAppsPath = sBaseFsRootPath + "apps/";
		BaseInfo.sCacheFsAppsPath = sBaseFsRootPath + "cache/apps/";
	}
}
