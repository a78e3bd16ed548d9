package io.dcloud.feature.internal.splash;

import android.graphics.Bitmap;

/** A splash view: the runtime sets its logo and name. */
public interface ISplash {
	void setImageBitmap(Bitmap bitmap);

	void setNameText(String name);
}
