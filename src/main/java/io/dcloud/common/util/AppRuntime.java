package io.dcloud.common.util;

import android.app.Application;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.debug.DexSwap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppRuntime {
	/** Puts the dex files that the debug sync wrote (the app's files folder "dex") before the app's own. */
	public static void loadDex(Application app) {
		File dir = app.getExternalFilesDir("dex");
		File[] files = dir != null ? dir.listFiles() : null;
		List<String> dexPaths = new ArrayList<String>();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".dex")) {
					dexPaths.add(f.getPath());
				}
			}
		}
		if (!dexPaths.isEmpty()) {
			DexSwap.loadDex(app, dexPaths);
		}
	}

	/**
	 * The Weex engine is a host this project does not hold, so there is no engine to restart here:
	 * the given app becomes the boot app, and the callback hears that it is ready to run.
	 */
	public static void restartWeex(Application app, ICallBack callBack, String appid) {
		if (!TextUtils.isEmpty(appid)) {
			BaseInfo.sDefaultBootApp = appid;
		}
		if (callBack != null) {
			callBack.onCallBack(0, appid);
		}
	}
}
