/*
 * Android service that holds three download managers and exposes them to clients through an
 * IDownloadService binder. onCreate prepares the storage root and then builds the simple-file, wgt
 * and app-stream managers, which every binder returned by onBind shares. The binder methods mostly
 * validate and forward. A file task with a bad url or a negative priority is not scheduled; a
 * finish broadcast is sent at once instead. Commit calls go straight to CommitPointData with this
 * service as the context.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.CommitPointData;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends Service {


	/**
	 * Set in onCreate, which Android runs before onBind, so binder calls find these managers
	 * already built.
	 */
	private AppStreamTaskManager mAppMainTaskManager;
	private WgtFileTaskManager mWgtFileTaskManager;
	private SimpleFileTaskManager mSimpleFileTaskManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new stub, but all stubs share the same managers.
		return new DownloadServiceImpl();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DownloadService", "onStartCommand");
		if (intent != null) {
			Log.i("DownloadService", "onStartCommand Download service : action=" + intent.getAction());
		}

		// Each start command is passed by reflection to checkAndPushMessage together with the
		// intent, which may be null.
		InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage",
				new Class[]{Context.class, Intent.class},
				getApplicationContext(), intent);

		// Returns the base class's start mode unchanged.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		StorageUtils.initFILE_ROOT();
		mSimpleFileTaskManager = new SimpleFileTaskManager(getApplicationContext());
		mWgtFileTaskManager = new WgtFileTaskManager(getApplicationContext());
		mAppMainTaskManager = new AppStreamTaskManager(getApplicationContext());
	}

	/**
	 * Rejects negative priorities and any string that java.net.URL cannot parse, such as abc with
	 * no scheme.
	 */
	private boolean checkParams(String url, int priority) {
		boolean passed = false;
		if (priority < 0) {
			passed = false;
			return passed;
		}
		try {
			new URL(url);
			passed = true;
		} catch (MalformedURLException e) {
		}
		return passed;
	}
	private class DownloadServiceImpl extends IDownloadService.Stub {
		@Override
		public String getAppRootUrl(String appid) throws RemoteException {
			return mAppMainTaskManager.getCurrentAppRootUrl(appid);
		}

		@Override
		public void addSimpleFileTask(String url, int priority, String filePath, String token)
				throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : addSimpleFileTask url=" + url);
			// On rejection the caller is still told the task has ended, through the broadcast,
			// instead of getting no reply.
			if (!checkParams(url, priority)) {
				AppStreamUtils.sendDownloadFinishBroadcast(getApplicationContext(), url,
						filePath, "", token, 0, 2);
				return;
			}
			mSimpleFileTaskManager.scheduleTask(url, priority, filePath, token);
		}
		@Override
		public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : resetSimpleFileTaskPriority");
			// Priority changes go through without the checks applied to new tasks.
			mSimpleFileTaskManager.resetTaskPriority(url, priority);
		}

		@Override
		public void addWgtFileTask(String appid, String url, int priority, String token)
				throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : addZipFileTask");
			if (!checkParams(url, priority)) {
				// Unlike the simple-file case, this broadcast carries the app's www path and the
				// appid.
				AppStreamUtils.sendDownloadFinishBroadcast(getApplicationContext(), url,
						AppidUtils.getWWWFilePathByAppid(appid), appid, token, 1, 2);
				return;
			}
			mWgtFileTaskManager.scheduleTask(appid, url, priority, token);
		}

		@Override
		public void resetWgtFileTaskPriority(String url, int priority) throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : resetZipFileTaskPriority");
			mWgtFileTaskManager.resetTaskPriority(url, priority);
		}

		@Override
		public void scheduleAppTask(String appId) throws RemoteException {
			mAppMainTaskManager.scheduleAppTask(appId);
		}

		@Override
		public void setCurrentPage(String pageUrl) throws RemoteException {
			mAppMainTaskManager.setCurrentPage(pageUrl);
		}

		@Override
		public void removeAppTask(String appId) throws RemoteException {
			mAppMainTaskManager.removeAppTask(appId);
		}

		@Override
		public void resumeDownload(String appid) throws RemoteException {
			mAppMainTaskManager.resumeDownload(appid);
		}

		@Override
		public void commitPointData0(String appid, int sType, int cType, String extraParams)
				throws RemoteException {
			CommitPointData.commit(DownloadService.this, appid,  sType,  cType,  extraParams);
		}
		@Override
		public void commitPointData(String appid, String commitPTName, String delPTName, int sType,
				String extraParams0, String extraParams) throws RemoteException {
			CommitPointData.commit(DownloadService.this, appid,  commitPTName,  delPTName,
					 sType, extraParams0,  extraParams);
		}

		@Override
		public void commitActivateData(String appid, String v) throws RemoteException {
			CommitPointData.commitActivate(DownloadService.this, appid,  v);
		}


	}


}
