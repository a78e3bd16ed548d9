/*
 * Stand-in for the Weex engine's WXEnvironment: the engine is a host this project does not hold.
 * It keeps the application the engine was started with.
 */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
	private static Application sApplication;

	public static void setApplication(Application application) {
		sApplication = application;
	}

	public static Application getApplication() {
		return sApplication;
	}
}
