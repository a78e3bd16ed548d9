/*
 * Drives streamed-app downloads through a bound download service and reports the results to one
 * caller callback. getInstance hands out a single manager, which holds one service connection and
 * a list of appids still awaiting results. downloadAppByID starts and binds the service if needed,
 * registers a broadcast receiver, and asks the service to schedule the task. The receiver turns
 * the service's broadcasts into callback calls: first a mini-package result, which on success
 * resumes the full download, then a full-resource result. unregManager drops the receiver, and
 * startWebAppActivity launches the app from an intent built on the caller's own intent.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.IDownloadService;

import java.util.ArrayList;

public class StreamAppDownloadManager {
	/**
	 * Created lazily by getInstance, together with mCn and mDownloadDc, so all three exist once
	 * the first instance does.
	 */
	static StreamAppDownloadManager manager;
	static serviceCn mCn;
	/**
	 * Appids whose results are still awaited. The receiver only reports mini-package results for
	 * appids in this list, and onServiceConnected schedules its first entry.
	 */
	static ArrayList<String> mDownloadDc;
	/**
	 * 下载完成 文件路径为root目录
	 */
	public static int DOWNLOAD_SUCCESS = 0;
	/**
	 * 流应用minipackage下载完成
	 */
	public static int TYPE_HOME = 1;
	/**
	 * 流应用全部资源下载完成
	 */
	public static int TYPE_FULL = 2;
	/**
	 * Set on each download; unregManager needs it to reach the application context that holds the
	 * receiver.
	 */
	Activity mActivity;
	private StreamAppDownloadManager() {

	}

	public static StreamAppDownloadManager getInstance() {
		if (manager == null) {
			manager = new StreamAppDownloadManager();
			mCn = new serviceCn();
			mDownloadDc = new ArrayList<String>();
		}
		return manager;
	}

	/**
	 * Replaced on every download, so only the latest caller gets any broadcast result.
	 */
	DownloadCallback mCallback;
	BroadcastReceiver mReceiver;

	/**
	 * 开始服务 下载资源
	 * 
	 * @param appid
	 * @param activity
	 */
	public void downloadAppByID(String appid, Activity activity, DownloadCallback callback) {
		if (mCn == null) {
			return;
		}
		// Cancels the earlier pending task before tracking the new one, so each call leaves this
		// list with just the new appid. If the same appid is requested again, it is removed and
		// then scheduled afresh.
		if (mDownloadDc.size() > 0) {
			mCn.removeDownloadAppTaskByID(mDownloadDc.get(0));
			mDownloadDc.remove(0);
		}
		DeviceInfo.initPath(activity.getApplicationContext());
		mActivity = activity;
		mCallback = callback;
		// While unbound, the scheduling call at the end does nothing. The appid added below is
		// instead scheduled by onServiceConnected, which runs after this method returns.
		if (!mCn.isDownloadService()) {
			Intent is = new Intent(activity, DownloadService.class);
			activity.getApplicationContext().startService(is);
			activity.getApplicationContext().bindService(is, mCn, 0);
		}
		// The result receiver is registered only when a callback is given.
		if (mCallback != null) {
			regServiceOperator(mActivity);
		}
		if (mDownloadDc != null && !mDownloadDc.contains(appid)) {
			mDownloadDc.add(appid);
		}
		mCn.downloadAppTaskByID(appid);
	}

	/**
	 * 启动
	 * 
	 * @param act
	 * @param mSAppid
	 */
	public static void startWebAppActivity(Activity act, String mSAppid, boolean justDownload, String appName) {
		Intent action = createWebAppIntent(act, "io.dcloud.WebAppActivity", mSAppid, appName);
		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("name", appName);
		}
		String short_cut_class_name = act.getClass().getName();
		action.putExtra("short_cut_class_name", short_cut_class_name);
		action.putExtra("just_download", justDownload);
		action.putExtra("has_stream_splash", false);
		action.putExtra("is_stream_app", true);
		act.startActivity(action);
		act.overridePendingTransition(0, 0);
	}

	/**
	 * 创建启动流应用的Intent
	 * 
	 * @param act
	 * @param activityName
	 * @param appid
	 * @return
	 */
	private static Intent createWebAppIntent(Activity act, String activityName, String appid, String appName) {
		// Copying the caller's intent keeps its data and extras. setFlags then replaces every
		// copied flag with NEW_TASK alone.
		Intent action = new Intent(act.getIntent());
		// Resolves the activity name inside the caller's own package.
		action.setClassName(act, activityName);
		// A data URI already carried by the caller's intent wins; otherwise one is built from the
		// appid.
		if (action.getData() == null) {
			Uri content_url = Uri.parse("http://update.example/apps/" + appid);
			action.setData(content_url);
		}
		action.putExtra("appid", appid);
		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("name", appName);
		}
		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 由于Intent会在启动Activity时序列化调用，这里只能传路径了
		action.putExtra("app_splash_path", StorageUtils.getAppSplashByAppid(appid));
		action.putExtra("app_icon", StorageUtils.getAppIconPath(act, appid));
		return action;
	}

	/**
	 * 添加服务旁路接收器
	 * 
	 * @param activity
	 */
	private void regServiceOperator(final Activity activity) {
		// Registers only once, on the application context, so unregManager finds it whichever
		// activity came last. Later calls replace the callback but reuse this receiver.
		if (mReceiver == null) {
			IntentFilter filter = new IntentFilter(activity.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// An "appstreamjson" flag reports only failures; an "appstream" flag reports
					// the mini package; any other flag falls through to the full-resource check on
					// type.
					String flag = intent.getStringExtra("flag");
					int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);// 默认失败
					int type = intent.getIntExtra("type", -1);
					String appid = intent.getStringExtra("appid");
					if ("appstreamjson".equals(flag)) {
						// 下载流应用mini配置文件回调
						if (mDownloadDc.contains(appid)) {
							if (status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
								// 失败
								setCallback(appid, TestUtil.PointTime.mEc, TYPE_HOME, getErrorTipMsg());
								mDownloadDc.remove(appid);
							}
						}
					} else if ("appstream".equals(flag)) {
						/*
						 * 下载流应用mini回调
						 */
						if (mDownloadDc.contains(appid)) {
							if (status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
								// 失败
								setCallback(appid, TestUtil.PointTime.mEc, TYPE_HOME, getErrorTipMsg());
								mDownloadDc.remove(appid);
							} else {
								setCallback(appid, DOWNLOAD_SUCCESS, TYPE_HOME, StorageUtils.getAppRootDirectory(appid));
								// After a mini-package success, the service resumes fetching the
								// remaining resources, and the full result arrives later as a
								// broadcast that carries the stream-app type.
								mCn.resumeDownloadByID(appid);
								mDownloadDc.remove(appid);
							}
						}
					} else if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP) {
						/*
						 * 下载完全版资源回调
						 */
						if (status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
							// 失败
							setCallback(appid, TestUtil.PointTime.mEc, TYPE_FULL, getErrorTipMsg());
							mDownloadDc.remove(appid);
						} else {
							// 全部版下载成功
							setCallback(appid, DOWNLOAD_SUCCESS, TYPE_FULL, StorageUtils.getAppRootDirectory(appid));
						}
					}
				}
			};
			// From API 33 a not-exported flag can be given, which limits the receiver to
			// broadcasts sent from inside the app. mActivity here is the same activity as the
			// parameter, since it was assigned just before this call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mActivity.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
			}
		}
	}

	private void setCallback(String appid, int code, int type, String msg) {
		if (mCallback != null) {
			mCallback.callback(appid, code, type, msg);
		}
	}

	public void unregManager() {
		if (mActivity != null && mReceiver != null) {
			mActivity.getApplicationContext().unregisterReceiver(mReceiver);
			// Clearing the field lets the next download register a fresh receiver.
			mReceiver = null;
		}
	}

	/**
	 * mEc is tested before mEt, so an mEc of 20, 4 or 9 wins whatever mEt holds. When neither
	 * field matches, an empty string is returned.
	 */
	public static String getErrorTipMsg() {
		String msg = "";
		if (TestUtil.PointTime.mEc == 20) {
			msg += "网络错误！";
		} else if (TestUtil.PointTime.mEc == 4) {
			msg += "无SD卡！";
		} else if (TestUtil.PointTime.mEc == 9) {
			msg += "SD卡空间不足！";
		} else if (TestUtil.PointTime.mEt == 1) {
			msg += "配置文件下载失败！";
		} else if ((TestUtil.PointTime.mEt == 3) || (TestUtil.PointTime.mEt == 2)) {
			msg += "应用资源下载失败！";
		}
		return msg;
	}

	public interface DownloadCallback {
		/**
		 * 
		 * @param appid
		 * @param code
		 *            流应用下载返回错误码，成功时为DOWNLOAD_SUCCESS
		 * @param type
		 *            <ul>
		 *            <li>TYPE_HOME（流应用minipackage下载返回类型）</li>
		 *            <li>TYPE_FULL（流应用全部资源下载返回类型）</li>
		 *            </ul>
		 * @param msg
		 *            返回错误返回错误信息,成功时返回路径
		 */
		public void callback(String appid, int code, int type, String msg);
	}

	/**
	 * Holds the binder proxy only between connect and disconnect. Every call is skipped while it
	 * is null, and a RemoteException is printed and swallowed.
	 */
	static class serviceCn implements ServiceConnection {
		private IDownloadService mDownloadService = null;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadService = IDownloadService.Stub.asInterface(service);
			// Schedules the download that was queued while the bind was still in progress.
			if (mDownloadDc != null && !mDownloadDc.isEmpty()) {
				String appid = mDownloadDc.get(0);
				this.downloadAppTaskByID(appid);
			}
		}

		public boolean isDownloadService() {
			return (mDownloadService != null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A null proxy makes isDownloadService false, so the next downloadAppByID starts and
			// binds the service again.
			mDownloadService = null;
		}

		public void downloadAppTaskByID(String sappid) {
			try {
				if (mDownloadService != null) {
					mDownloadService.scheduleAppTask(sappid);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 移除任务
		 * 
		 * @param sappid
		 */
		public void removeDownloadAppTaskByID(String sappid) {
			try {
				if (mDownloadService != null) {
					mDownloadService.removeAppTask(sappid);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void resumeDownloadByID(String sappid) {
			try {
				if (mDownloadService != null) {
					mDownloadService.resumeDownload(sappid);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
