package io.dcloud.feature.barcode.view;

import android.graphics.Rect;

/** Where on the screen the scanner looks for a code. */
public class DetectorViewConfig {
	private static DetectorViewConfig sInstance;
	public Rect gatherRect = new Rect();

	public static synchronized DetectorViewConfig getInstance() {
		if (sInstance == null) {
			sInstance = new DetectorViewConfig();
		}
		return sInstance;
	}
}
