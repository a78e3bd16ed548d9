package io.dcloud.appstream.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The list of installed apps. Each row shows its actions (shortcut, share, remove) beside the
 * app; a row that was slid aside is put back by closeOpenedItems.
 */
public class SwipeListView extends ListView {
	private SwipeListViewListener mListener;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mListener = listener;
	}

	/** Slides every opened row back into place. */
	public void closeOpenedItems() {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row.getTranslationX() != 0) {
				row.setTranslationX(0);
				if (mListener != null) {
					mListener.onClosed(getFirstVisiblePosition() + i, false);
				}
			}
		}
	}

	/** Rebuilds the rows after the data changed. */
	public void notifyData() {
		invalidateViews();
		if (mListener != null) {
			mListener.onListChanged();
		}
	}
}
