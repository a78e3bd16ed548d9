/*
 * Builds a white RelativeLayout with a logo ImageView centred in it and a black name label below
 * it. setImageBitmap can swap the logo after construction.
 */
package io.dcloud.feature.internal.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The plain splash: the app's logo in the middle, its name below it, on a white background.
 */
public class SplashViewDBackground extends RelativeLayout {
	private final ImageView mLogo;

	public SplashViewDBackground(Context context, Bitmap logo, String name, boolean fullScreen) {
		super(context);
		setBackgroundColor(Color.WHITE);
		mLogo = new ImageView(context);
		// Generated ids let the label's BELOW rule point at the logo.
		mLogo.setId(View.generateViewId());
		LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoParams.addRule(CENTER_IN_PARENT);
		addView(mLogo, logoParams);
		TextView nameView = new TextView(context);
		nameView.setId(View.generateViewId());
		nameView.setText(name);
		nameView.setTextColor(Color.BLACK);
		// The size is in scaled pixels (18sp), while topMargin below is in raw pixels.
		nameView.setTextSize(18);
		LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameParams.addRule(CENTER_HORIZONTAL);
		nameParams.addRule(BELOW, mLogo.getId());
		nameParams.topMargin = 24;
		addView(nameView, nameParams);
		// A null logo leaves the ImageView empty but keeps its place in the layout.
		if (logo != null) {
			setImageBitmap(logo);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		mLogo.setImageBitmap(bitmap);
	}
}
