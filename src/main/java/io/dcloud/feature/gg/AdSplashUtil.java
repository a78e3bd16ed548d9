package io.dcloud.feature.gg;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.LoadAppUtils;
import io.dcloud.feature.gg.dcloud.ADHandler;

/** What the splash ads read from the manifest and the stored ad config, and what they count. */
public class AdSplashUtil {

	/** The provider's app key: the manifest's meta-data, else the stored config's "<provider>_appid". */
	public static String getAppKey(String metaKey, String provider) {
		String key = AndroidResources.getMetaValue(metaKey);
		return !TextUtils.isEmpty(key) ? key : ADHandler.get(provider + "_appid");
	}

	/** A stored splash setting, else the manifest's meta-data of that name. */
	public static String getSplashAdpId(String storedKey, String metaKey) {
		String value = ADHandler.get(storedKey);
		return !TextUtils.isEmpty(value) ? value : AndroidResources.getMetaValue(metaKey);
	}

	/** Counts one more show of the ad position with this provider. */
	public static void saveADShowCount(String adpid, String provider) {
		String key = "show_count_" + adpid + "_" + provider;
		String count = ADHandler.get(key);
		SP.setBundleData(ADHandler.BUNDLE, key, String.valueOf(TextUtils.isEmpty(count) ? 1 : Integer.parseInt(count) + 1));
	}

	public static Drawable getApplicationIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	public static String getApplicationName(Context context) {
		return LoadAppUtils.getAppName(context);
	}
}
