/*
 * BaseAdapter for the stream-app list. It maps each position to an appid and then to an
 * AppInfoNode through StreamAppManager.getInstance(), not through the manager field. The node
 * fills the title, summary, icon and size of a row. Rows are recycled through a ViewHolder set as
 * the tag of both the row and its left part. The left part's click reads that holder to pass the
 * row's current appid to startApplicationUnStoreup. getCount also closes the waiting spinner once
 * the list has entries.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.RInformation;

// List item Adapter
public class StreamApp_ListItemAdapter extends BaseAdapter
{
        /**
         * One holder per inflated row, refilled on every bind, so its fields always describe the
         * position bound last.
         */
        static class ViewHolder
        {
                // 应用ID
                String mAppid;
                // 应用左侧图标
                ImageView mIconImage;
                // 中间标题
                TextView mTitle;
                // 应用大小
                TextView mSize;
                // 摘要
                TextView mSummary;
                // 当前应用的适配器索引
                int nListItemIndex;
                // 应用是否被收藏
                boolean mbAppIsStoreup;
                // 左侧收藏状态布局
                RelativeLayout mLeftRelaTiveLayout;

        }

        // 全局引用
        ImageLoader mImageLoader = null;
        StreamAppMainActivity mMainActivity = null;
        StreamAppManager manager;
        int nIndex = 0;

        public StreamApp_ListItemAdapter(StreamAppMainActivity mainAct,
                ImageLoader imageLoader, StreamAppManager manager)
        {
                mMainActivity = mainAct;
                mImageLoader = imageLoader;
                this.manager = manager;
        }

        @Override
        public int getCount()
        {
                // Side effect: a non-zero count dismisses StreamAppWaiting's popup, which clears
                // the spinner once data arrives. The list may call getCount many times, so this
                // can run repeatedly.
                int Count = StreamAppManager.getInstance().getAllApplicationCount();
                if (Count != 0)
                {
                        StreamAppWaiting.closeWaitting();
                }
                return Count;
        }

        @Override
        public Object getItem(int position)
        {
                // No item objects are exposed; row data comes from StreamAppManager by position or
                // from the holder's mAppid.
                return null;
        }

        @Override
        public long getItemId(int position)
        {
                return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
                // When the position has no appid, or the appid has no AppInfoNode, getView returns
                // null instead of a row.
                String sAppid = StreamAppManager.getInstance().getAppIDByIndex(position);
                if (sAppid == null)
                {
                        return null;
                }
                AppInfoNode mCurrentNode = StreamAppManager.getInstance()
                        .getAppInfoByAppid(sAppid);
                if (mCurrentNode == null)
                {
                        return null;
                }
                ViewHolder holder = null;
                // 节约内存，复用view
                if (convertView == null)
                {
                        LayoutInflater li = (LayoutInflater) mMainActivity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        int id = RInformation.STREAMAPP_LAYOUT_LISTITEM;
                        convertView = li.inflate(id, null);
                        convertView.setBackgroundColor(Color.WHITE);
                        holder = new ViewHolder();
                        holder.mIconImage = (ImageView) convertView
                                .findViewById(RInformation.STREAMAPP_LIST_ITEM_APPICON);
                        holder.mSummary = (TextView) convertView
                                .findViewById(RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY);
                        holder.mTitle = (TextView) convertView
                                .findViewById(RInformation.STREAMAPP_LIST_ITEM_APPTITLE);
                        holder.mLeftRelaTiveLayout = (RelativeLayout) convertView
                                .findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
                        holder.mSize = (TextView) convertView
                                .findViewById(RInformation.STREAMAPP_LIST_ITEM_SIZE);
                        convertView.setTag(holder);
                        // The holder is also tagged on the left part so its click listener can
                        // read the appid from the clicked view alone.
                        holder.mLeftRelaTiveLayout.setTag(holder);
                }
                else
                {
                        holder = (ViewHolder) convertView.getTag();
                }

                // 记录Item的AppID
                holder.mAppid = sAppid;
                // 读取图标
            String iconUrl = mMainActivity.getIconUrl(sAppid);

            LinearLayout mDivider = (LinearLayout) convertView
                    .findViewById(RInformation.STREAMAPP_LIST_ITEM_DIVIDER);


            // The first row's divider is white like the row background; every later row gets light
            // gray #e4e4e4.
            if (position == 0)
            {
                    if (mDivider != null)
                    {
                            mDivider.setBackgroundColor(Color.WHITE);
                    }
            }
            else
            {
                    if (mDivider != null)
                    {
                            mDivider.setBackgroundColor(Color.parseColor("#e4e4e4"));
                    }
            }

            // 在每个view中设置对应的索引，
            convertView.setId(position);
            holder.mbAppIsStoreup = mCurrentNode.bIsStoreUp;
            holder.mTitle.setText(mCurrentNode.sAppName);
                holder.mSummary.setText(mCurrentNode.sAppSummary);

                mImageLoader.displayImage(iconUrl, holder.mIconImage);
                holder.nListItemIndex = position;
                // The stored size is multiplied by 1024 before formatting, so it is taken as KB.
                // For example, 2048 becomes 2,097,152 bytes, shown as "2.0 MB".
                holder.mSize.setText(convertFileSize(mCurrentNode.lApplicationSize
                                * 1024L));
                // A new listener is set on each bind. It reads the holder from the view's tag at
                // click time, so a recycled row acts on the appid it shows now.
                holder.mLeftRelaTiveLayout
                                .setOnClickListener(new android.view.View.OnClickListener()
                                {
                                        @Override
                                        public void onClick(View v)
                                        {
                                                Object obj = v.getTag();
                                                if (obj instanceof ViewHolder)
                                                {
                                                        ViewHolder holder = (ViewHolder) obj;
                                                        mMainActivity
                                                                        .startApplicationUnStoreup(holder.mAppid);
                                                }
                                        }
                                });

                return convertView;
        }

        /**
         * Picks the largest 1024-based unit the size reaches, and MB and KB values above 100 lose
         * their decimal. Examples: 500 gives "500 B", 1536 gives "1.5 KB", 157286400 gives "150
         * MB", and exactly 100 MB stays "100.0 MB" because the test is > 100. String.format uses
         * the default locale, so the decimal mark may be a comma.
         */
        public static String convertFileSize(long size)
        {
                long kb = 1024;
                long mb = (kb * 1024);
                long gb = (mb * 1024);
                if (size >= gb)
                {
                        return String.format("%.1f GB", (float) size / gb);
                }
                else if (size >= mb)
                {
                        float f = (float) size / mb;
                        return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
                }
                else if (size >= kb)
                {
                        float f = (float) size / kb;
                        return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
                }
                else
                {
                        return String.format("%d B", size);
                }
        }
}
