/*
 * Maps the R ids of the stream-app list rows, list head, tabs, swipe items and scan screen, a
 * progress layout and an action-sheet style onto constants. Callers read these names instead of R.
 * getInt looks any resource up by type and name at run time.
 */
package io.dcloud;

import android.content.Context;

/**
 * The resource ids that the app's screens use, by the names they are known by in the code.
 */
public class RInformation {
	public static final int LAYOUT_SNOW_BLACK_PROGRESS = R.layout.dcloud_snow_black_progress;
	public static final int ID_PROGRESSBAR = R.id.progressBar;

	/**
	 * StreamAppCenterStart reads each row's title, summary and size through these ids and clicks
	 * its left part.
	 */
	public static final int STREAMAPP_LAYOUT_LISTITEM = R.layout.streamapp_list_item;
	public static final int STREAMAPP_LIST_ITEM_APPICON = R.id.streamapp_list_item_appicon;
	public static final int STREAMAPP_LIST_ITEM_APPTITLE = R.id.streamapp_list_item_apptitle;
	public static final int STREAMAPP_LIST_ITEM_APPSUMMARY = R.id.streamapp_list_item_appsummary;
	public static final int STREAMAPP_LIST_ITEM_SIZE = R.id.streamapp_list_item_size;
	public static final int STREAMAPP_LIST_ITEM_LEFTPART = R.id.streamapp_list_item_leftpart;
	public static final int STREAMAPP_LIST_ITEM_DIVIDER = R.id.streamapp_list_item_divider;

	public static final int STREAMAPP_LIST_HEAD = R.layout.streamapp_list_head;
	public static final int STREAMAPP_LIST_HEAD_FRESH = R.id.streamapp_list_head_fresh;
	public static final int STREAMAPP_LIST_HEAD_RC = R.id.streamapp_list_head_rc;

	public static final int STREAMAPP_LIST_TAB = R.layout.streamapp_list_tab;
	public static final int STREAMAPP_LIST_BNT_TAB1 = R.id.streamapp_list_bnt_tab1;
	public static final int STREAMAPP_LIST_BNT_TAB2 = R.id.streamapp_list_bnt_tab2;

	public static final int STREAMAPP_LIST_RC_LAYOUT = R.layout.streamapp_list_rc_layout;
	public static final int STREAMAPP_LIST_RC_LAYOUT_RC = R.id.streamapp_list_rc_layout_rc;
	public static final int STREAMAPP_SCAN_BACK = R.id.streamapp_scan_back;
	public static final int STREAMAPP_SCAN_XIANGCE = R.id.streamapp_scan_xiangce;

	/**
	 * The swipe-item constants are spelled ITME and must be used as written.
	 */
	public static final int STREAMAPP_SWIPE_LAYOUT = R.layout.streamapp_swipe_layout;
	public static final int STREAMAPP_SWIPE_LIST_ID = R.id.streamapp_swipe_list;
	public static final int STREAMAPP_SWIPE_ITEM = R.layout.streamapp_swipe_item;
	public static final int STREAMAPP_SWIPE_ITME_ICON = R.id.streamapp_swipe_item_icon;
	public static final int STREAMAPP_SWIPE_ITME_TITLE = R.id.streamapp_swipe_item_title;
	public static final int STREAMAPP_SWIPE_ITME_SUMMARY = R.id.streamapp_swipe_item_summary;
	public static final int STREAMAPP_SWIPE_ITME_SIZE = R.id.streamapp_swipe_item_size;
	public static final int STREAMAPP_SWIPE_ITME_REPAIR = R.id.streamapp_swipe_item_repair;
	public static final int STREAMAPP_SWIPE_ITME_SHARE = R.id.streamapp_swipe_item_share;
	public static final int STREAMAPP_SWIPE_ITME_REMOVE = R.id.streamapp_swipe_item_remove;
	public static final int STREAMAPP_SWIPE_ITME_CLICK = R.id.streamapp_swipe_item_click;
	public static final int STREAMAPP_SWIPE_LEFT_BUT_CORNERS = R.drawable.streamapp_swipe_left_but_corners;
	public static final int STREAMAPP_SWIPE_RIGHT_BUT_CORNERS = R.drawable.streamapp_swipe_right_but_corners;

	public static final int ACTS_STYLE_ActionSheetStyleIOS7 = R.style.ActionSheetStyleIOS7;

	/** Looks a resource id up by type and name; 0 when there is none. */
	public static int getInt(Context context, String type, String name) {
		// getIdentifier takes the name before the type, the reverse of this method's parameters.
		// Type "layout" with name "streamapp_list_item" gives the id STREAMAPP_LAYOUT_LISTITEM
		// holds, and a name that matches nothing gives 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
