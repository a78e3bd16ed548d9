/*
 * Shows a 48 dp transparent popup holding a progress bar, centered on a given list view, and also
 * builds stand-alone progress bars from the same layout. showWaiting and closeWaitting share the
 * static popup and activity fields. The list adapter's getCount calls closeWaitting once the app
 * list is non-empty.
 */
package io.dcloud.appstream;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import io.dcloud.RInformation;

/**
 * Holds one shared popup spinner. Each showWaiting first dismisses the popup shown before, so at
 * most one is on screen.
 */
public class StreamAppWaiting
{
        /**
         * Static, so shared by every caller. Each showWaiting replaces it.
         */
        private static PopupWindow msPopupWindow;
        /**
         * Used only to convert the popup size from dp to pixels. It is set for each show and
         * cleared by closeWaitting.
         */
        private static StreamAppMainActivity mListActivity = null;
        public static void showWaiting(StreamAppMainActivity context, ListView mWebview)
        {
                closeWaitting();
                msPopupWindow = new PopupWindow(context.getApplicationContext());
                mListActivity = context;
                // 添加整体view
                LinearLayout layOut = new LinearLayout(context.getApplicationContext());

                LayoutInflater li = (LayoutInflater) context.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = li.inflate(RInformation.LAYOUT_SNOW_BLACK_PROGRESS, null);

                ProgressBar mProgressBar = (ProgressBar) view
                        .findViewById(RInformation.ID_PROGRESSBAR);
                // The bar is detached from its inflated parent because Android throws
                // IllegalStateException when a view that already has a parent is added to another
                // layout.
                if (mProgressBar.getParent() != null)
                {
                        ((ViewGroup) mProgressBar.getParent()).removeView(mProgressBar);
                }
                // 添加进度条
                layOut.addView(mProgressBar);
                msPopupWindow.setContentView(layOut);
                // Both sides are 48 dp in pixels, e.g. 96 px at density 2.0.
                msPopupWindow.setWidth(StreamAppUtil.getDeivceSuitablePixel(
                        mListActivity, 48));
                msPopupWindow.setHeight(StreamAppUtil.getDeivceSuitablePixel(
                        mListActivity, 48));
                // A fully transparent background, so only the bar itself is visible.
                msPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
                msPopupWindow.showAtLocation(mWebview, Gravity.CENTER, 0, 0);
        }
        /**
         * Builds a new detached bar on each call without any popup; the caller decides where to
         * add it. Unlike showWaiting, it inflates with the given context rather than the
         * application context.
         */
        public static ProgressBar GetWaitingInstance(Context context){
                LayoutInflater li = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = li.inflate(RInformation.LAYOUT_SNOW_BLACK_PROGRESS, null);

                ProgressBar mProgressBar = (ProgressBar) view
                                .findViewById(RInformation.ID_PROGRESSBAR);
                if (mProgressBar.getParent() != null)
                {
                        ((ViewGroup) mProgressBar.getParent()).removeView(mProgressBar);
                }
                return mProgressBar;       
        }
        /**
         * Does nothing before the first showWaiting. The popup reference is kept after dismiss; the
         * activity is released.
         */
        public static void closeWaitting()
        {
                if (msPopupWindow != null)
                {
                        msPopupWindow.dismiss();
                }
                mListActivity = null;
        }
}
