/*
 * Stand-in for the Weex engine's measurement of a component's content box.
 */
package com.taobao.weex.layout;

public abstract class ContentBoxMeasurement {
	protected float mMeasureWidth;
	protected float mMeasureHeight;
	protected boolean mMeasureExactly;

	public abstract void measureInternal(float width, float height, int widthMeasureSpec, int heightMeasureSpec);

	public abstract void layoutBefore();

	public abstract void layoutAfter(float width, float height);

	/** The engine's layout pass: measures, then reads the height and whether it is exact. */
	public final void measure(float width, float height, int widthMeasureSpec, int heightMeasureSpec) {
		layoutBefore();
		measureInternal(width, height, widthMeasureSpec, heightMeasureSpec);
		layoutAfter(width, mMeasureHeight);
	}

	public float getMeasureHeight() {
		return mMeasureHeight;
	}

	public boolean isMeasureExactly() {
		return mMeasureExactly;
	}
}
