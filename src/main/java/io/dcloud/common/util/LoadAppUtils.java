/*
 * Reads the installed app's display label through the package manager.
 */
package io.dcloud.common.util;

import android.content.Context;

public class LoadAppUtils {
	/** The app's label. */
	public static String getAppName(Context context) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
