/*
 * Builds a dialog in code that sits at the bottom of the screen: a vertical panel with the title,
 * then the item buttons, then the cancel button, which the constructor adds last. addItems puts
 * each new button just before cancel, so cancel stays at the bottom. Every click goes through
 * click, which closes the dialog before telling the listener. Set the texts and add the items
 * before calling showMenu, which sets the content view and shows the dialog.
 */
package io.dcloud.appstream.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * A menu that rises from the bottom: a title, one button per item and a cancel button. Items are
 * reported from 1 in the order they were added; cancel reports 0.
 */
public class ActionSheet extends Dialog {
	public interface MenuItemClickListener {
		void onItemClick(int itemPosition);
	}

	private final LinearLayout mPanel;
	private final TextView mTitle;
	private final Button mCancel;
	private MenuItemClickListener mListener;

	public ActionSheet(Context context, int theme) {
		super(context, theme);
		mPanel = new LinearLayout(context);
		mPanel.setOrientation(LinearLayout.VERTICAL);
		mPanel.setBackgroundColor(Color.parseColor("#F2F2F2"));
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setTextColor(Color.GRAY);
		mTitle.setPadding(0, 24, 0, 24);
		mPanel.addView(mTitle);
		mCancel = new Button(context);
		mCancel.setTextColor(Color.parseColor("#0080FC"));
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click(0);
			}
		});
		mPanel.addView(mCancel);
	}

	public void setActionTitle(String title) {
		mTitle.setText(title);
	}

	public void setCancelButtonTitle(String title) {
		mCancel.setText(title);
	}

	/** Adds a button for each item's "title". */
	public void addItems(JSONArray items) {
		for (int i = 0; i < items.length(); i++) {
			// Positions start at 1 because 0 means cancel, so the third item reports 3.
			final int position = i + 1;
			Button item = new Button(getContext());
			item.setText(items.optJSONObject(i).optString("title"));
			item.setTextColor(Color.BLACK);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(position);
				}
			});
			// Index childCount minus one is just before cancel: with the title, two items and
			// cancel (four children), the next item goes in at index 3.
			mPanel.addView(item, mPanel.getChildCount() - 1);
		}
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		mListener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
	}

	public void showMenu() {
		// Android accepts this request only before content is set, so a second showMenu call would
		// throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		getWindow().setGravity(Gravity.BOTTOM);
		show();
	}

	private void click(int position) {
		// Dismissing first closes the sheet even when no listener is set.
		dismiss();
		if (mListener != null) {
			mListener.onItemClick(position);
		}
	}
}
