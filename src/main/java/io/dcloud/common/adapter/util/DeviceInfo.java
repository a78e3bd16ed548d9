package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

public class DeviceInfo {
	/** The one root of all apps' files, ending in "/". */
	public static String sBaseFsRootPath = null;
	public static Context sApplicationContext = null;

	/**
	 * Sets the root that the center, the download service and the debug sync share: apps live
	 * under its "apps/" folder.
	 */
	public static void initPath(Context context) {
		sApplicationContext = context.getApplicationContext();
		sBaseFsRootPath = context.getFilesDir().getAbsolutePath() + "/";
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath;
		BaseInfo.sBaseResAppsPath = sBaseFsRootPath + "apps/";
		BaseInfo.sCacheFsAppsPath = sBaseFsRootPath + "apps/";
	}
}
