/*
 * Builds a two-button tab bar from an inflated layout and reports which tab was picked. Clicks go
 * through onClick to checkBntBack, which restyles both buttons so only the chosen one looks
 * selected. It then forwards the tab number to the listener registered with setOnTabClickListener.
 * The bar is inflated without a parent, so the caller must add getTabLayout() to a view hierarchy.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppMainActivity;

public class StreamApp_TabLayout implements View.OnClickListener {
	
	public static int TYPE_BNT1 = 1;
	public static int TYPE_BNT2 = 2;
	
	private LinearLayout mTabLayout;
	private Button mTab_bnt1;
	private Button mTab_bnt2;
	
	private StreamAppMainActivity mActivity;
	private onTabClickListener mListener;
	
	public interface onTabClickListener {
		public void onClick(int tab);
	}
	
	public StreamApp_TabLayout(Context context) {
		// The context must be a StreamAppMainActivity or this cast throws; initView runs here, so
		// both buttons exist before any other call.
		mActivity = (StreamAppMainActivity)context;
		initView();
	}
	
	public LinearLayout getTabLayout() {
		return mTabLayout;
	}

	public void initView() {
		LayoutInflater layinf = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTabLayout = (LinearLayout) layinf.inflate(RInformation.STREAMAPP_LIST_TAB, null);
		mTab_bnt1 = (Button) mTabLayout.findViewById(RInformation.STREAMAPP_LIST_BNT_TAB1);
		mTab_bnt1.setOnClickListener(this);
		mTab_bnt2 = (Button) mTabLayout.findViewById(RInformation.STREAMAPP_LIST_BNT_TAB2);
		mTab_bnt2.setOnClickListener(this);
	}
	
	public void setOnTabClickListener(onTabClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View view) {
		// Any view other than the first button counts as tab 2.
		if(view==mTab_bnt1) {
			checkBntBack(TYPE_BNT1);
		} else {
			checkBntBack(TYPE_BNT2);
		}
	}
	
	/**
	 * Can be called directly to set the starting tab, but it also notifies the listener, the same
	 * as a real click.
	 */
	public void checkBntBack(int tab) {
		if(tab == TYPE_BNT1) {
			mTab_bnt1.setBackgroundResource(RInformation.STREAMAPP_SWIPE_LEFT_BUT_CORNERS);
			mTab_bnt1.setTextColor(Color.WHITE);
			mTab_bnt2.setBackgroundColor(Color.TRANSPARENT);
			mTab_bnt2.setTextColor(Color.parseColor("#0080FC"));
		} else {
			mTab_bnt1.setBackgroundColor(Color.TRANSPARENT);
			mTab_bnt1.setTextColor(Color.parseColor("#0080FC"));
			mTab_bnt2.setBackgroundResource(RInformation.STREAMAPP_SWIPE_RIGHT_BUT_CORNERS);
			mTab_bnt2.setTextColor(Color.WHITE);
		}
		if(mListener!=null)mListener.onClick(tab);
	}
}
