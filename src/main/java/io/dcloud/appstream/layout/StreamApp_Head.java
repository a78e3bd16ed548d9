/*
 * Builds the header bar of the stream-app list screen from a layout resource, wiring its refresh
 * button to the activity's list update and its scan button to the activity's scan view. The
 * constructor keeps the context as a StreamAppMainActivity, so it must be created from that
 * activity before InitListHead inflates and returns the header.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppMainActivity;

public class StreamApp_Head extends LinearLayout
{
	public StreamApp_Head(Context pContext)
	{
		super(pContext);
		// Throws ClassCastException if the context is any other kind of object.
		mActivity = (StreamAppMainActivity)pContext;
	}

	private StreamAppMainActivity mActivity;
	private ImageButton imgBut_fresh = null;
	private ImageButton imgBut_QR = null;
	/**
	 * 初始化Head
	 */
	public LinearLayout InitListHead(){
		// Inflated with a null parent, so the caller must add the returned layout to a view tree
		// itself.
		LayoutInflater layinf = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout titleLinLayout = (LinearLayout) layinf.inflate(RInformation.STREAMAPP_LIST_HEAD, null);

		imgBut_fresh = (ImageButton) titleLinLayout.findViewById(RInformation.STREAMAPP_LIST_HEAD_FRESH);
		imgBut_fresh.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 如果处在更新状态不允许点击，只在按钮可见时响应
				if (imgBut_fresh.getVisibility() == View.VISIBLE) {
					mActivity.applist_updata();
				}

			}
		});
		// The refresh button starts hidden, and its click handler ignores taps until other code
		// makes it visible.
		imgBut_fresh.setVisibility(View.INVISIBLE);
		imgBut_QR = (ImageButton) titleLinLayout.findViewById(RInformation.STREAMAPP_LIST_HEAD_RC);
		imgBut_QR.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mActivity.showScanView();
			}
		});
		return titleLinLayout;
	}
}
