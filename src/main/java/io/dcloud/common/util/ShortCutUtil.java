package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.appstream.StreamAppMainActivity;

public class ShortCutUtil {
	private static final String BUNDLE = "shortcut";

	/** True once a shortcut of this name was put on the desktop. */
	public static boolean hasShortcut(Context context, String name) {
		return context.getSharedPreferences(BUNDLE, Context.MODE_PRIVATE).getBoolean(name, false);
	}

	/**
	 * Asks the launcher for a shortcut that starts the app. Its intent is built like the one that
	 * StreamAppManager.removeShortcutFromDeskTop removes: same class, "appid" extra and data.
	 */
	public static void createShortcutToDeskTop(Activity activity, String appid, String name, Bitmap icon,
			String extra, Intent shortcutIntent) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra("duplicate", false);
		if (icon != null) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		}
		if (shortcutIntent == null) {
			shortcutIntent = new Intent();
			if (StreamAppMainActivity.bHasAppList) {
				shortcutIntent.setClassName(activity, activity.getClass().getName());
			} else {
				shortcutIntent.setClassName("io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity");
			}
			shortcutIntent.putExtra("appid", appid);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.setData(Uri.parse("http://update.appstream.example/apps/" + appid));
		}
		if (!TextUtils.isEmpty(extra)) {
			shortcutIntent.putExtra("extra", extra);
		}
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		activity.sendBroadcast(shortcut);
		activity.getSharedPreferences(BUNDLE, Context.MODE_PRIVATE).edit().putBoolean(name, true).commit();
	}
}
