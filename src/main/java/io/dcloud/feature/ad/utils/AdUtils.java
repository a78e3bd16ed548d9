package io.dcloud.feature.ad.utils;

import android.content.Context;

import io.dcloud.feature.gg.dcloud.ADHandler;

public class AdUtils {
	/** Personal ads are on unless the user turned them off ("personal_ad" stored as "0"). */
	public static boolean isPersonalAdEnable(Context context) {
		return !"0".equals(ADHandler.get("personal_ad"));
	}
}
