/*
 * Shows the installed stream apps in a swipeable list whose rows carry shortcut, share and delete
 * buttons plus a tap area that launches the app. The adapter reads entries by position from the
 * stream-app manager at each redraw, so the list reflects that manager's current state.
 * notifyDataSetChanged calls the manager's shortInstalledList and refreshes both adapter and list
 * view, at most once per 200 ms. The layout is inflated once in the constructor and handed out
 * through getSwipeLayout.
 */
package io.dcloud.appstream.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.RInformation;
import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.share.Streamapp_Share;
import io.dcloud.appstream.swipelistview.SwipeListView;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.utils.AppidUtils;

/**
 * 控制左右滑动的listView
 */
public class StreamApp_SwipeListLayout
{
	private LinearLayout mSwipeLayout;
	private StreamAppMainActivity mActivity;
	private SwipeListView mSwipeListView;
	private StreamAppManager mAppManager;
	private installAdapter mAdapter;
	private ImageLoader mImageLoader;
	private Streamapp_Share mShare;

	public StreamApp_SwipeListLayout(StreamAppMainActivity pActivity, StreamAppManager pAppManager, ImageLoader pImagerLoader)
	{
		mActivity = pActivity;
		mAppManager = pAppManager;
		mImageLoader = pImagerLoader;
		// The share helper uses the same manager instance passed in.
		mShare = new Streamapp_Share(mAppManager);
		initView();
	}

	public LinearLayout getSwipeLayout()
	{
		return mSwipeLayout;
	}

	/**
	 * 设置视图的隐藏显示
	 * @param layoutVisible
	 */
	public void setVisibility(int layoutVisible)
	{
		// Ignored while the layout is null.
		if (mSwipeLayout != null)
		{
			mSwipeLayout.setVisibility(layoutVisible);
		}
	}

	// 防止调用过快，闪动用
	private long changedTime = 0;
	public void notifyDataSetChanged()
	{
		// Calls within 200 ms of the last accepted one are dropped, not queued: calls at 0, 150
		// and 260 ms refresh at 0 and 260 only.
		if (System.currentTimeMillis() - changedTime > 200)
		{
			changedTime = System.currentTimeMillis();
			if (mAdapter != null)
			{
				mAppManager.shortInstalledList();
				// Invalidates the adapter, then tells the list view to refresh its own state.
				mAdapter.notifyDataSetInvalidated();
				mSwipeListView.notifyData();
			}
		}
	}

	private void initView()
	{
		LayoutInflater layinf = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSwipeLayout = (LinearLayout) layinf.inflate(RInformation.STREAMAPP_SWIPE_LAYOUT, null);
		mSwipeListView = (SwipeListView) mSwipeLayout.findViewById(RInformation.STREAMAPP_SWIPE_LIST_ID);
		mAdapter = new installAdapter();
		mSwipeListView.setAdapter(mAdapter);
	}

	class installAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// The count comes from the manager given to the constructor, while getView reads rows
			// from the singleton; both must describe the same list.
			return mAppManager.getInstalledCount();
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are looked up by position in getView, so getItem and getItemId return fixed
			// values.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		class ViewHolder
		{
			ImageView mIconImage; // 图标
			TextView mTitle;
			TextView mSummary;
			TextView mSize;
			Button mRepairIcon;
			Button mShare;
			Button mRemove; // 删除
			View mItemClickView; // 可以点击的view
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// View recycling: a new row is inflated and its children cached in a ViewHolder tag; a
			// recycled row reuses that holder.
			if (convertView == null)
			{
				LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(RInformation.STREAMAPP_SWIPE_ITEM, null);
				holder = new ViewHolder();
				holder.mIconImage = (ImageView) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_ICON);
				holder.mTitle = (TextView) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_TITLE);
				holder.mSummary = (TextView) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SUMMARY);
				holder.mSize = (TextView) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SIZE);

				holder.mRepairIcon = (Button) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REPAIR);
				holder.mShare = (Button) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SHARE);
				holder.mRemove = (Button) convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REMOVE);

				holder.mItemClickView = convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_CLICK);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The position maps to an appid, which selects the node; the appid is also stored on
			// the click view's tag for the launch handler.
			final String sAppid = StreamAppManager.getInstance().getInstalledAppID(position);
			final AppInfoNode currentNode = StreamAppManager.getInstance().getAppInstalledByAppid(sAppid);
			holder.mItemClickView.setTag(sAppid);
			holder.mTitle.setText(currentNode.sAppName);
			holder.mSummary.setText(currentNode.sAppSummary);
			holder.mSize.setText("");

			// The activity derives the icon URL from the appid; the image loader fills the icon
			// view.
			final String iconUrl = mActivity.getIconUrl(sAppid);
			mImageLoader.displayImage(iconUrl, holder.mIconImage);
			
			// Listeners are reassigned on every bind so a recycled row acts on its current appid,
			// not the one it was first built for.
			holder.mRepairIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSwipeListView.closeOpenedItems();
					// When a shortcut with this name exists nothing is created; otherwise the icon
					// is loaded synchronously on the click thread and given to the new shortcut.
					if (ShortCutUtil.hasShortcut(mActivity, currentNode.sAppName)) {
						return;
					}
					Bitmap bitmap = mImageLoader.loadImageSync(iconUrl);
					ShortCutUtil.createShortcutToDeskTop(mActivity, currentNode.sAppid, currentNode.sAppName, bitmap, "", null);
				}
			});
			
			holder.mShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSwipeListView.closeOpenedItems();
					mShare.sendShare(mActivity, sAppid, currentNode.sAppName);
				}
			});
			
			holder.mRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSwipeListView.closeOpenedItems();
					// The neutral button confirms deletion; the positive button, labeled cancel,
					// only dismisses.
					new AlertDialog.Builder(mActivity).setMessage("确定要删除“" + currentNode.sAppName + "”应用吗？").setNeutralButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removes files at the appid's path, marks the node uninstalled, drops
							// the appid from the installed list and clears its data, then
							// invalidates the adapter so rows re-read the shorter list.
							String path = AppidUtils.getAppFilePathByAppid(sAppid);
							StreamAppManager.getInstance().removeInstalledApplication(path);
							currentNode.nInstallState = AppInfoNode.APPINSTALLSTATE_UNINSTALL;
							StreamAppManager.getInstance().deleteInstalledAppID(sAppid);
							AppidUtils.clearData(sAppid);
							mAdapter.notifyDataSetInvalidated();
						}
					}).setPositiveButton("取消", null).show();
				}
			});
			
			holder.mItemClickView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					mSwipeListView.closeOpenedItems();
					// The appid comes from the tag set on this view during binding.
					mActivity.startApplicationUnStoreup((String) v.getTag());
				}
			});

			return convertView;
		}
	}

}
