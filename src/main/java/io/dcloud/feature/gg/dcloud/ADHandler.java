package io.dcloud.feature.gg.dcloud;

import io.dcloud.common.adapter.util.SP;

/** The ad framework's stored settings (app id, ad id, splash look, ad config). */
public class ADHandler {
	public static final String BUNDLE = "_adio.dcloud.feature.ad.dcloud.ADHandler";

	public static String get(String key) {
		return SP.getBundleData(BUNDLE, key);
	}
}
