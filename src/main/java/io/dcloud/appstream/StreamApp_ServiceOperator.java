/*
 * Connects the stream-app activity to a remote download service. It keeps the binder once the
 * service connects and queues app-list, update-check, app and package downloads on it. It then
 * turns the service's completion broadcasts back into calls on the activity. regServiceOperator
 * must run before the connection arrives, because onServiceConnected and every handler read
 * mActivity. Each broadcast carries a flag string that picks a Process handler: success usually
 * ends in downloadApplicationSucessed, and failure either retries through tryDownloadApp or
 * reports downloadApplicationFailed. start_download_app_time is shared by the scheduling call and
 * the failure handlers, and it bounds that retry window to five seconds.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.TelephonyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class StreamApp_ServiceOperator implements ServiceConnection {
	private static final String TAG = StreamApp_ServiceOperator.class
			.getSimpleName();
	/**
	 * App id that is scheduled right after connection when the activity has no app list, so it
	 * must be set before the service connects.
	 */
	public String msSingleAppID = null;
	/**
	 * Built lazily by the first StartFreshAppList, which also deletes any stale file at that path;
	 * later refreshes reuse it.
	 */
	private String sAppListPath = null;
	/**
	 * Null until the first connection with a list, so the update URL is built and the old file
	 * deleted only once.
	 */
	private String sUpdataJson = null;
	private String sUpdataUrl = null;
	private StreamAppMainActivity mActivity = null;
	private IDownloadService mdownloadService = null;
	private BroadcastReceiver mMyBroadcastReceiver;
	/**
	 * Counts retries of the app list after failed downloads; ProcessappListTask caps it at 10, and
	 * it is never reset.
	 */
	private int nListTimes = 0;
	private StreamApp_Updataer mUpdReceiver = null;
	/**
	 * Sentinel for start_download_app_time: the timestamp is written only while it holds this
	 * value, and success or an unrelated failure sets it back.
	 */
	public final long UNSTART = -1;
	public long start_download_app_time = UNSTART;
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is converted before either branch runs, because both branches call into
		// mdownloadService.
		mdownloadService = IDownloadService.Stub.asInterface(service);
		try {
			// Without a list, only the single app is scheduled; with a list, the list is refreshed
			// and a platform update check is queued.
			if (!StreamAppMainActivity.bHasAppList) {
				startDownloadAppTaskByID(msSingleAppID);
			} else {
				StartFreshAppList();
				if (sUpdataJson == null) {
					String sVersionCode = null;
					try {
						PackageInfo pm = mActivity.getPackageManager()
								.getPackageInfo(mActivity.getPackageName(), 0);						
						// If the lookup fails, sVersionCode stays null and string concatenation
						// puts the text "null" into the version parameter.
						sVersionCode = pm.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					sUpdataUrl = "http://apps-host.example/check/update?appid="
							+ mActivity.getPackageName()
							+ "&version="
							+ sVersionCode
							+ "&type=native&imei="
							+ TelephonyUtil.getIMEI(mActivity);

					sUpdataJson = StringConst.STREAMAPP_KEY_ROOTPATH
							+ "updata.json";
					// Deleting first keeps a previous check's file from being read as the new
					// result.
					File FileHandle = new File(sUpdataJson);
					if (FileHandle.exists()) {
						FileHandle.delete();
					}
				}
				if (mUpdReceiver == null) {
					mUpdReceiver = new StreamApp_Updataer(mActivity);
				}
				// The update check is skipped when the updater reports a package it has already
				// downloaded; otherwise the result comes back as a BaseUpdata broadcast.
				if (!mUpdReceiver.checkLocakDownloadedAPK()) {
					mdownloadService.addSimpleFileTask(sUpdataUrl, 1,
							sUpdataJson, "BaseUpdata");
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Queues the list download at PRIORITY_APP_LIST, and the finished file comes back as an
	 * appList broadcast. Call this only after the service has connected, because mdownloadService
	 * is used directly.
	 */
	public void StartFreshAppList() {
		if (sAppListPath == null) {
			sAppListPath = StringConst.STREAMAPP_KEY_ROOTPATH + "applist.json";
			File FileHandle = new File(sAppListPath);
			if (FileHandle.exists()) {
				FileHandle.delete();
			}
		}
		try {
			mdownloadService.addSimpleFileTask(
					"http://apps-host.example/apps/list", AppStreamUtils.PRIORITY_APP_LIST, sAppListPath,
					"appList");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public IDownloadService getIDownloadService() {
		return mdownloadService;
	}

	/**
	 * Undoes regServiceOperator and must follow it, since the receiver field is assigned there.
	 */
	public void unregServiceOperator() {
		Log.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
		mActivity.unregisterReceiver(mMyBroadcastReceiver);
	}

	public void regServiceOperator(StreamAppMainActivity mActy) {
		mActivity = mActy;
		// The action is prefixed with the package name, so only this app's contract broadcasts
		// match.
		IntentFilter filter = new IntentFilter(mActy.getPackageName()
				+ AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		mMyBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String flag = intent.getStringExtra("flag");
				// A missing status defaults to failure, so the handlers treat an incomplete intent
				// as a failed download.
				int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
				StreamAppUtil.printTimeLine("OnReceive Flag :" + flag
						+ ";status=" + status);
				// Every broadcast is expected to carry a flag; flags not listed here are ignored.
				if (flag.compareTo("BaseUpdata") == 0) {

					ProcessBaseUpdata(intent);

				} else if (flag.compareTo("appList") == 0) {

					ProcessappListTask(intent);

				} else if (flag.compareTo("appstreamjson") == 0) {

					ProcessAppStreamJsonTask(intent);

				} else if ((flag.compareTo("appstream") == 0)
						|| (flag.compareTo("StreamAppWgt") == 0)) {

					// The main stream flag and the wgt flag share one handler, which then decides
					// by the type extra.
					ProcessAppStreamTask(intent);

				} else if (flag.compareTo("icon") == 0) {

					ProcessIconTask(intent);

				} else if (flag.compareTo("StreamAppUpdata") == 0) {
					
					ProcessWgtTask(intent);
				}
			}

		};
		// RECEIVER_NOT_EXPORTED exists only from API 33. It limits the receiver to broadcasts
		// sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(mMyBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mMyBroadcastReceiver, filter);
		}
	}

	public void removeDownloadAppTaskByID(String sappid) {
		try {
			if (mdownloadService != null) {
				mdownloadService.removeAppTask(sappid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调用此方法下载或者启动应用;
	 * 
	 * @param sappid
	 */
	public void startDownloadAppTaskByID(String sappid) {
		AppStatus.setAppStatus(sappid, 2);
		StreamAppUtil.printTimeLine("Down load App: " + sappid);
		//是否是获取升级包
		boolean isPackageDownload = false;
		// With a list, the app's size can switch it to a package download; without a list,
		// everything goes through scheduleAppTask.
		if (StreamAppMainActivity.bHasAppList) {
			AppInfoNode pAppInfo = mActivity.mStreamAppManager
					.getAppInfoByAppid(sappid);
			if (pAppInfo != null) {

				// A download type of 1, judged from the application size, queues a wgt package
				// instead, and isPackageDownload then keeps scheduleAppTask from also running.
				if (NetworkUtils.getDownloadType(mActivity , pAppInfo.lApplicationSize) == 1) {
					addAppUpdataTaskByID(sappid);
					isPackageDownload = true;
				}
			} else {
				
				// 列表中没有该应用但已安装时直接启动
				if (StreamAppUtil.checkAppisInstalledByID(sappid)) {

					// An id that is missing from the list but already installed is launched
					// directly, with no download and no timer start.
					mActivity.mStreamAppManager.startStreamAppByID(sappid,
							false, false);
					StreamAppUtil.printTimeLine("no applist StartApp By ID:"
							+ sappid);
					return;
				}
			}
		}
		try {

			if (!isPackageDownload && mdownloadService != null) {
				Logger.d("download_manager", "start stream.json " + sappid);
				if(BaseInfo.useStreamAppStatistic(mActivity)){
					TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
					if(pt != null){
						pt.point(0);
					}
				}
				// Only the first schedule since the last reset records the time, and both stream
				// failure handlers measure their five-second window from it.
				if (start_download_app_time == UNSTART) {
					start_download_app_time = System.currentTimeMillis();
				}
				Logger.d("startDownloadAppTaskByID " + sappid);
				mdownloadService.scheduleAppTask(sappid);// 调用进程中方法
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 增加升级任务;
	 * 
	 * @param sAppid
	 */
	public void addAppUpdataTaskByID(String sAppid) {
		try {
			TelephonyManager telephonyMgr = (TelephonyManager) mActivity
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			// imei stays empty when there is no telephony service, so the URL still carries the
			// key with no value.
			String imei = "";
			if (telephonyMgr != null) {
				imei = telephonyMgr.getDeviceId();
			}
			String swgtUrl = "http://apps-host.example/resource/wgt?appid="
					+ sAppid + "&imei=" + imei + "&net="
					+ NetworkTypeUtil.getNetworkType(mActivity);
			// The result returns as a StreamAppUpdata broadcast, which ProcessWgtTask handles.
			mdownloadService.addWgtFileTask(sAppid, swgtUrl, 0,
					"StreamAppUpdata");
		} catch (RemoteException e) {

		}

	}

	/**
	 * Only logs failed icon downloads; a successful one needs no action here.
	 */
	private void ProcessIconTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			Log.v("StreamApp", "ICONDownLoad Failed");
		}
	}

	private void ProcessWgtTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		String sAppid = intent.getStringExtra("appid");
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			StreamAppUtil.printTimeLine("Start App BY id:" + sAppid);
			mActivity.downloadApplicationSucessed(sAppid);
		} else {
			Log.v("StreamApp", "Failed File URL" + intent.getStringExtra("url"));

			// Failure is reported only for the app currently being started and only when the
			// failed file is the zip; other failures are just logged.
			if (((StreamAppManager.mCurrentStartAppid != null) && (StreamAppManager.mCurrentStartAppid
					.compareTo(sAppid) == 0)) && (AppStreamUtils.CONTRACT_TYPE_ZIP_FILE == type)) {
				Logger.d("StreamApp", "ProcessWgtTask Failed File URL"
						+ intent.getStringExtra("url"));
				AppInfoNode appinfo = StreamAppManager.getInstance()
						.getAppInfoByAppid(sAppid);
				if (appinfo != null) {
					mActivity.downloadApplicationFailed(appinfo.sAppName, sAppid);
				} else {

					mActivity.downloadApplicationFailed(null, sAppid);
				}
			}
		}
	}

	private void ProcessAppStreamTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		String sAppid = intent.getStringExtra("appid");
		// Success counts only for the main page or the whole stream app, so any other type falls
		// into the failure branch even when its status is success.
		if ((status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) && ((type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) || (type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP))) {
			// 首页或主资源下载完成，直接启动应用
			StreamAppUtil.printTimeLine("Start App BY id:" + sAppid);
			Logger.d("download_manager", "download MAIN_PAGE nAppid=" + sAppid);
			mActivity.downloadApplicationSucessed(sAppid);
		} else {
			Logger.d("StreamApp",
					"Failed File URL" + intent.getStringExtra("url"));
			if ((StreamAppManager.mCurrentStartAppid != null && (StreamAppManager.mCurrentStartAppid
					.compareTo(sAppid) == 0)) && AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE == type) {
				// Reports failure if the app is already marked installed or 5000 ms have passed,
				// otherwise it retries. For example, a failure 1200 ms after scheduling calls
				// tryDownloadApp, and one at 6000 ms is reported. If the timer holds UNSTART (-1),
				// the difference is the whole current time, so failure is reported at once.
				if (TestUtil.PointTime.hasStreamAppStatus(mActivity,
						StreamAppManager.mCurrentStartAppid,
						"installed")
						|| System.currentTimeMillis() - start_download_app_time >= 5000) {
					Logger.d("StreamApp", "ProcessAppStreamTask Failed File URL"
							+ intent.getStringExtra("url"));
					AppInfoNode appinfo = StreamAppManager.getInstance()
							.getAppInfoByAppid(sAppid);
					if (appinfo != null) {
						
						mActivity.downloadApplicationFailed(appinfo.sAppName,
								sAppid);
					} else {
						
						mActivity.downloadApplicationFailed(null, sAppid);
					}
				} else {
					Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask "
							+ (System.currentTimeMillis() - start_download_app_time));
					mActivity.tryDownloadApp();
				}
			} else {
				// Failures for another app or another file type clear the timer, so the next
				// schedule opens a new window.
				start_download_app_time = UNSTART;
			}
		}
	}

	private void ProcessAppStreamJsonTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		// Only stream-json results are handled; other types under this flag are ignored.
		if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_JSON) {
			String sAppid = intent.getStringExtra("appid");
			if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				if (((StreamAppManager.mCurrentStartAppid != null) && (StreamAppManager.mCurrentStartAppid
						.compareTo(sAppid) == 0))) {
					// Uses the same installed-or-5000-ms rule as ProcessAppStreamTask to choose
					// between reporting failure and calling tryDownloadApp.
					if (TestUtil.PointTime.hasStreamAppStatus(mActivity,
							StreamAppManager.mCurrentStartAppid,
							"installed")
							|| System.currentTimeMillis() - start_download_app_time >= 5000) {
						Logger.d("StreamApp",
								"ProcessAppStreamJsonTask Failed File URL"
										+ intent.getStringExtra("url"));
						AppInfoNode appinfo = StreamAppManager.getInstance()
								.getAppInfoByAppid(sAppid);
						if (appinfo != null) {
							mActivity.downloadApplicationFailed(
									appinfo.sAppName, sAppid);
						} else {
							
							mActivity.downloadApplicationFailed(null, sAppid);
						}
					} else {
						Logger.d("ProcessAppStreamJsonTask tryDownloadApp "
								+ (System.currentTimeMillis() - start_download_app_time));
						mActivity.tryDownloadApp();
					}

				}
			} else {

				// A successful json download only resets the timer, and nothing is launched from
				// here.
				start_download_app_time = UNSTART;
			}
		}
	}

	private void ProcessBaseUpdata(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		// Failed update checks are dropped with no retry.
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			String filePath = intent.getStringExtra("filepath");
			ProcessUpdataStreamBaseJson(filePath);
		}
	}

	private void ProcessappListTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			String filePath = intent.getStringExtra("filepath");
			ProcessUpdataAppListJson(filePath);
		} else {

			try {
				// Each failure queues the list again until 10 retries have been made in total, and
				// each retry reports back through this handler.
				if (nListTimes < 10) {
					mdownloadService.addSimpleFileTask(
							"http://apps-host.example/apps/list", AppStreamUtils.PRIORITY_APP_LIST,
							sAppListPath, "appList");
					
					nListTimes++;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


	public String getIconImageUrl(String sAppid) {
		// The device screen width is appended as the width parameter of the icon request.
		return "http://apps-host.example/resource/icon?appid=" + sAppid
				+ "&width=" + StreamAppUtil.getDeviceScreenWidth(mActivity);
	}

	public String getIconLoaclPath(String sAppid) {
		return StringConst.STREAMAPP_KEY_ROOTPATH + "icons/" + sAppid + ".png";
	}

	public String getIconLoaclfolder() {
		return DeviceInfo.sBaseFsRootPath + "icons/";
	}

	/**
	 * Skips a missing file. Otherwise it reads the whole file in one read sized by available(),
	 * deletes it, and passes the UTF-8 text to the updater created in onServiceConnected.
	 */
	private void ProcessUpdataStreamBaseJson(String sFilePath) {
		File hFileHandle = new File(sFilePath);
		if (hFileHandle.exists()) {
			byte[] readByte = null;

			try {
				FileInputStream fin = new FileInputStream(hFileHandle);
				readByte = new byte[fin.available()];
				fin.read(readByte);
				fin.close();

				// Removing the file after reading means the next check starts without it.
				hFileHandle.delete();
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				String srt2AppList = new String(readByte, "UTF-8");
				if (mUpdReceiver != null) {
					mUpdReceiver.CheckStreamPlatformUpdata(srt2AppList,
							mActivity);
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads and deletes the file the same way as the update handler but without an existence
	 * check, then the decoded JSON replaces the local list through StreamAppManager.
	 */
	private void ProcessUpdataAppListJson(String sFilePath) {
		File hFileHandle = new File(sFilePath);
		byte[] readByte = null;

		try {
			FileInputStream fin = new FileInputStream(hFileHandle);
			readByte = new byte[fin.available()];
			fin.read(readByte);
			fin.close();

			hFileHandle.delete();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			String srt2AppList = new String(readByte, "UTF-8");
			// 更新本地Applit列表
			StreamAppManager.getInstance().UpdataLoaclAppListByJson(srt2AppList);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
