package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.dcloud.common.adapter.util.PlatformUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Timing points for the stream-app statistics, kept by name while the app runs, with what must
 * survive a restart stored in the app's "point_time_" bundle.
 */
public class TestUtil {
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP = "start_stream_app";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static void record(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** A download error: its code (ec) and the stage it happened in (et). */
	public static class DCErrorInfo {
		public int ec;
		public int et;

		public DCErrorInfo(int ec, int et) {
			this.ec = ec;
			this.et = et;
		}
	}

	public static class PointTime {
		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
		private static final List<DCErrorInfo> sErrorInfos = new ArrayList<DCErrorInfo>();
		/** Code and stage of the last error. */
		public static int mEc = 0;
		public static int mEt = 0;

		private long mStartTime;
		private final long[] mPoints;
		private int mIndex = 0;

		private PointTime(int count) {
			mPoints = new long[count];
			mStartTime = System.currentTimeMillis();
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPointTimes.containsKey(name);
		}

		public static synchronized PointTime createPointTime(String name, int count) {
			PointTime pt = new PointTime(count);
			sPointTimes.put(name, pt);
			return pt;
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPointTimes.get(name);
		}

		/** Starts the named points again from now. */
		public static synchronized void updatePointTime(String name) {
			PointTime pt = sPointTimes.get(name);
			if (pt != null) {
				createPointTime(name, pt.mPoints.length);
			}
		}

		public static synchronized void destroyPointTime(String name) {
			sPointTimes.remove(name);
		}

		/** Records, at the index, the time passed since the start. */
		public void point(int index) {
			point(index, System.currentTimeMillis() - mStartTime);
		}

		public void point(int index, long value) {
			if (index >= 0 && index < mPoints.length) {
				mPoints[index] = value;
			}
			mIndex++;
		}

		/** Records the next point. */
		public void point() {
			point(Math.min(mIndex, mPoints.length - 1));
		}

		public long getStartTime() {
			return mStartTime;
		}

		/** How many points were recorded. */
		public int getIndex() {
			return mIndex;
		}

		public String getPointsString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mPoints.length; i++) {
				sb.append(i == 0 ? "" : ",").append(mPoints[i]);
			}
			return sb.toString();
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			mEc = info.ec;
			mEt = info.et;
			sErrorInfos.add(info);
		}

		/** Forgets the errors and the last one's code: a new stream-app start begins with none. */
		public static synchronized void clearErrorInfo() {
			mEc = 0;
			mEt = 0;
			sErrorInfos.clear();
		}

		/** The errors as query parameters, "" when there are none. */
		public static synchronized String getErrorInfoString() {
			StringBuilder sb = new StringBuilder();
			for (DCErrorInfo info : sErrorInfos) {
				sb.append("&ec=").append(info.ec).append("&et=").append(info.et);
			}
			return sb.toString();
		}

		public static String getBaseVer(Context context) {
			return BaseInfo.sBaseVersion;
		}

		private static SharedPreferences bundle(String appid) {
			return PlatformUtil.getOrCreateBundle("point_time_" + appid);
		}

		public static String getData(Context context, String appid, String key) {
			return bundle(appid).getString(key, null);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			bundle(appid).edit().putString(key, value).commit();
		}

		public static void delData(Context context, String appid, String key) {
			bundle(appid).edit().remove(key).commit();
		}

		/** Keeps the points of a send that failed, to be sent later. */
		public static void savePointData(Context context, String appid, int cType, String errorInfo) {
			PointTime pt = getPointTime(STREAM_APP_POINT);
			String points = pt != null ? pt.getPointsString() : "";
			saveData(context, appid, "point_data", points + ";" + cType + ";" + (errorInfo != null ? errorInfo : ""));
		}

		public static void delPointData(Context context, String appid) {
			delData(context, appid, "point_data");
		}

		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			return bundle(appid).getBoolean("status_" + status, false);
		}

		public static void saveStreamAppStatus(Context context, String appid, String status) {
			bundle(appid).edit().putBoolean("status_" + status, true).commit();
		}

		/**
		 * Sends an ad statistic (type 40 a show, 41 a click) of the app to the collect endpoint;
		 * false when it did not arrive.
		 */
		public static boolean commitTid(Context context, String appid, String tid, String adid, int type,
				String mediaId, String slotId, String adpid, String extra) {
			try {
				String url = "http://collect.vendor.example/collect/ad?appid=" + appid + "&tid=" + tid + "&adid=" + adid
						+ "&t=" + type + "&mediaId=" + mediaId + "&slotId=" + slotId + "&adpid=" + adpid
						+ (extra != null ? extra : "");
				return NetTool.httpGetThrows(url) != null;
			} catch (java.io.IOException e) {
				return false;
			}
		}

		/** Sends the activation statistic of the app and its version. */
		public static void commitActivate(io.dcloud.common.DHInterface.IActivityHandler handler, String appid, String version) {
			io.dcloud.streamdownload.utils.CommitPointData.commitActivate((Context) handler, appid, version);
		}

		/** Points can be sent when they were taken for this app. */
		public static boolean checkCommitEnv(Context context, String appid, String name) {
			return appid != null && hasPointTime(name);
		}
	}
}
