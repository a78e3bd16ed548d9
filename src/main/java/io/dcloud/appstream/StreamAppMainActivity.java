/*
 * Runs the stream-app launcher in one of two modes, chosen from the launching intent. If an app id
 * arrives as an "appid" extra or in the intent data, the activity records the launch. It then
 * either starts an already installed app and finishes, or shows a splash while the DownloadService
 * fetches the app. Without an id, it builds a header, a tab bar, a plain list and a swipe list,
 * and binds a StreamApp_ServiceOperator that it registers itself with. The static bHasAppList and
 * mInstance are shared with the static closeSplashPage and are reset only on destroy, so a
 * shortcut launch keeps later intents in shortcut mode.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.WebAppActivity;
import io.dcloud.appstream.layout.StreamApp_Head;
import io.dcloud.appstream.layout.StreamApp_ScanView;
import io.dcloud.appstream.layout.StreamApp_SwipeListLayout;
import io.dcloud.appstream.layout.StreamApp_TabLayout;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.util.ArrayList;

public class StreamAppMainActivity extends Activity implements IReflectAble {
	public FrameLayout layout = null;
	public StreamAppManager mStreamAppManager;
	public ListView mApplicationList;
	public ArrayList<String> mDwIconUrl = null;
	public AlertDialog mErrorAlert = null;
	private StreamApp_ServiceOperator mServiceOperator = null;
	private StreamApp_ListItemAdapter mListViewAdapter = null;
	private StreamApp_SwipeListLayout mSwipeLayout;
	private StreamApp_Head streamListHead = null;
	/**
	 * Starts true and is cleared whenever an intent carries an app id; only onDestroy_StreamApp
	 * sets it back, and it also drives splash closing, Back handling and cache clearing.
	 */
	public static boolean bHasAppList = true;
	/**
	 * Latest created instance; the static closeSplashPage finishes it, and dialog callbacks pass
	 * it to the statistics check. Cleared on destroy.
	 */
	private static StreamAppMainActivity mInstance = null;
	private StreamApp_ScanView mScanView;
	private ImageLoader mImageLoader;

	/**
	 * Runs only Activity.onCreate without the stream-app setup; the other _Super and _StreamApp
	 * pairs split the same way, and the overrides route to the _StreamApp variant.
	 */
	protected void onCreate_Super(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onCreate_StreamApp(Bundle savedInstanceState) {
		Log.i("Main_Tag", "onCreate_StreamApp");
		StreamAppUtil.printTimeLine("OnCreate");
		// Resources, control data, paths and logging are initialised first, before anything below
		// reads them.
		AndroidResources.initAndroidResources(this);
		BaseInfo.parseControl(null, null);
		Log.i("version", BaseInfo.sBaseVersion);
		DeviceInfo.initPath(getApplicationContext());
		Logger.initLogger(getApplicationContext());
		// Set before initMainActivity so closeSplashPage can already reach this instance while the
		// splash is shown.
		mInstance = this;
		Intent intentflag = getIntent();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		InvokeExecutorHelper.QHPushHelper.invoke("create",
				new Class[] { Context.class }, getApplicationContext());
		// super.onCreate runs before initMainActivity, which may call setContentView or finish.
		super.onCreate(savedInstanceState);
		// Must precede initMainActivity, because the list adapter and the swipe layout receive
		// mImageLoader.
		initImageLoader();
		initMainActivity(intentflag);
	}

	private void initImageLoader() {
		ImageLoaderUtil.initImageLoader(this);
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate_StreamApp(savedInstanceState);
	}

	/**
	 * Runs on create and again for every new intent. Each setup step is guarded by a null check,
	 * so the manager, the service binding, the list and the layout are built once and then reused.
	 */
	private void initMainActivity(Intent intentflag) {
		if (mStreamAppManager == null) {
			mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH);
		}

		// The extra takes priority; the intent data is parsed for an id only when no extra is
		// present.
		String sAppid = intentflag.getStringExtra("appid");
		if (sAppid == null && intentflag.getData() != null) {
			sAppid = StreamAppUtil.getAppidFromScheme(intentflag);
		}

		// Any app id switches to shortcut mode. An installed app starts at once, and the activity
		// finishes before any UI is built or the service is bound.
		if (sAppid != null) {
			TestUtil.PointTime.clearErrorInfo();
			// 点击桌面应用图标
			pointStreamApp(sAppid);
			InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", sAppid);
			bHasAppList = false;
			if (StreamAppUtil.checkAppisInstalledByID(sAppid)) {
				mStreamAppManager.startStreamAppByID(sAppid, false, false);
				StreamAppUtil.printTimeLine("no applist StartApp By ID:" + sAppid);
				finish();
				return;
			}
		}
		// activity启动就进行绑定服务

		if (bHasAppList) {
			StreamAppUtil.printTimeLine("Show AppList");
			// startService comes before bindService with flags 0; without BIND_AUTO_CREATE, the
			// bind alone does not create the service.
			if (mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();
				Intent intent = new Intent(this, DownloadService.class);
				getApplicationContext().startService(intent);
				getApplicationContext().bindService(intent, mServiceOperator, 0);
				mServiceOperator.regServiceOperator(this);
			}
			if (mApplicationList == null) {
				mListViewAdapter = new StreamApp_ListItemAdapter(this, mImageLoader,
						mStreamAppManager);
				mApplicationList = new ListView(getApplicationContext());
				mApplicationList.setAdapter(mListViewAdapter);
				mApplicationList.setBackgroundColor(Color.WHITE);
				mApplicationList.setDivider(null);
				mApplicationList.setFadingEdgeLength(0);
			}
			if (layout == null) {
				FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				layout = new FrameLayout(getApplicationContext());
				layout.setLayoutParams(fillParams);

				LinearLayout linLayout = new LinearLayout(getApplicationContext());
				linLayout.setOrientation(LinearLayout.VERTICAL);
				linLayout.setBackgroundColor(Color.WHITE);

				LinearLayout titleLinLayout = null;

				streamListHead = new StreamApp_Head(this);
				if (streamListHead != null) {
					titleLinLayout = streamListHead.InitListHead();
				}

				// The header is 44 units tall and the tab bar below it 46, both scaled by
				// getDeivceSuitablePixel.
				linLayout.addView(titleLinLayout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						StreamAppUtil.getDeivceSuitablePixel(this, 44)));

				StreamApp_TabLayout tabLayout = new StreamApp_TabLayout(this);
				// The TYPE_BNT1 tab shows the swipe list and hides the plain list; any other tab
				// does the reverse. mSwipeLayout is assigned below, before checkBntBack can select
				// a tab.
				tabLayout.setOnTabClickListener(new StreamApp_TabLayout.onTabClickListener() {
					public void onClick(int tab) {
						if (StreamApp_TabLayout.TYPE_BNT1 == tab) {
							mApplicationList.setVisibility(View.GONE);
							mSwipeLayout.setVisibility(View.VISIBLE);
						} else {
							mApplicationList.setVisibility(View.VISIBLE);
							mSwipeLayout.setVisibility(View.GONE);
						}
					}
				});
				mSwipeLayout = new StreamApp_SwipeListLayout(StreamAppMainActivity.this,
						mStreamAppManager, mImageLoader);
				linLayout.addView(tabLayout.getTabLayout(), new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, StreamAppUtil.getDeivceSuitablePixel(this, 46)));
				linLayout.addView(mApplicationList, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				linLayout.addView(mSwipeLayout.getSwipeLayout(), new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// 显示最近使用界面
				if (mStreamAppManager.getInstalledCount() != 0) {
					tabLayout.checkBntBack(StreamApp_TabLayout.TYPE_BNT1);
				}
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layout.addView(linLayout, lp);
				layout.setBackgroundColor(Color.WHITE);
				// The scan view exists only in list mode, so the key, pause, resume, result and
				// destroy handlers skip it in shortcut mode.
				mScanView = new StreamApp_ScanView(this);
				// Must come before setContentView; Android rejects window features requested after
				// content is set.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(layout);

			}
		} else {
			// Shortcut mode has no list UI. Only a bare ListView is created; it is never attached
			// to a window, so nothing may be posted on it.
			if (layout == null) {
				// layout stays null in shortcut mode, so every shortcut intent unregisters and
				// unbinds any earlier operator and binds a fresh one for the new id.
				if (mServiceOperator != null) {
					mServiceOperator.unregServiceOperator();
					getApplicationContext().unbindService(mServiceOperator);
				}
				mServiceOperator = new StreamApp_ServiceOperator();
				if (sAppid != null) {
					// The download-success and retry paths read this static id to know which app
					// the user asked for.
					StreamAppManager.mCurrentStartAppid = sAppid;
					// 设置当前下载项id到servicexecuter
					mServiceOperator.msSingleAppID = sAppid;
				}
				Intent intent = new Intent(this, DownloadService.class);
				getApplicationContext().startService(intent);
				getApplicationContext().bindService(intent, mServiceOperator, 0);
				mServiceOperator.regServiceOperator(this);
				if (mApplicationList == null) {
					mApplicationList = new ListView(getApplicationContext());
				}
			}
		}
		// Shortcut launches of installed apps returned earlier, so only apps that still need a
		// download reach the splash.
		if (!bHasAppList) {
			showSplashPage(sAppid);
		}

		// With no apps known in list mode, a waiting indicator appears 300 ms later, posted on the
		// attached list view.
		if (bHasAppList && StreamAppManager.getInstance().getAllApplicationCount() == 0) {
			mApplicationList.postDelayed(new Runnable() {
				public void run() {
					StreamAppWaiting.showWaiting(StreamAppMainActivity.this, mApplicationList);
				}
			}, 300);
		}
	}

	/**
	 * Does nothing unless stream-app statistics are enabled. Before the app's download has
	 * completed, it stamps slot 0 of the cache-page, activation and completion timers, creating
	 * any that are missing, and bumps the stored start count. After completion, it bumps only a
	 * count that already exists.
	 */
	public void pointStreamApp(String sAppid) {
		// 流应用打点
		if (BaseInfo.useStreamAppStatistic(this)) {
			if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
			if (!TestUtil.PointTime.hasStreamAppStatus(this, sAppid, "download_completed")) {
				// 首次下载start
				if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
					TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0,
						System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
					TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
				}
				TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0,
						System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
					TestUtil.PointTime.createPointTime("stream_app_completed", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_completed").point(0,
						System.currentTimeMillis());
				// Stored "4" saves "5"; an empty or unparsable value saves "1", because i_times
				// keeps its initial 1.
				String s_times = TestUtil.PointTime.getData(this, sAppid, "stream_app_start_times");
				int i_times = 1;
				if (!TextUtils.isEmpty(s_times)) {
					try {
						i_times = 1 + Integer.parseInt(s_times);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				TestUtil.PointTime.saveData(this, sAppid, "stream_app_start_times", i_times + "");
			} else { // 启动次数 第一次不算
				String s_times = TestUtil.PointTime.getData(this, sAppid, "stream_app_start_times");
				// A missing count stays missing here rather than starting at 1.
				if (!TextUtils.isEmpty(s_times)) {
					int i_times = 1;
					try {
						i_times = 1 + Integer.parseInt(s_times);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					TestUtil.PointTime.saveData(this, sAppid, "stream_app_start_times", i_times + "");
				}
			}
		}
	}

	/**
	 * Starts the installed app unless the "pdr" bundle holds a "_smart_update_need_update" flag
	 * for this id. If the flag is set and the download status is not success, it cancels the
	 * pending task, marks the node downloading, deletes the installed copy, shows the splash and
	 * downloads again. The flag is removed on every path, so each flag triggers this at most once.
	 * Callers pass an id that has a node.
	 */
	private void checkApplicationUpdataAndStart(String sAppid) {
		AppInfoNode appnode = mStreamAppManager.getAppInfoByAppid(sAppid);
		if (!TextUtils.isEmpty(PlatformUtil.getBundleData("pdr",
				sAppid + "_smart_update_need_update"))) {
			// A complete download starts the installed copy even though an update is flagged.
			if (AppStreamUtils.checkAppStatus(sAppid) == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				mStreamAppManager.startStreamApp(appnode, false);
			} else {
				// 升级起来
				// 移除下载当前应用的任务
				mServiceOperator.removeDownloadAppTaskByID(sAppid);
				appnode.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;

				// 重命名已安装目录
				String sNewPath = mStreamAppManager.renameInstalledApplication(appnode.sAppid);
				// 删除已安装的application
				mStreamAppManager.removeInstalledApplication(sNewPath);
				showSplashPage(sAppid);
				mServiceOperator.startDownloadAppTaskByID(sAppid);
			}
		} else {
			mStreamAppManager.startStreamApp(appnode, false);
		}
		PlatformUtil.removeBundleData("pdr", sAppid
				+ "_smart_update_need_update");
	}

	// 非商店点击应用图标事件
	public void startApplicationUnStoreup(String sAppid) {
		TestUtil.PointTime.clearErrorInfo();
		// Set first: downloadApplicationSucessed compares the finished id with it, and
		// tryDownloadApp downloads it again.
		StreamAppManager.mCurrentStartAppid = sAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppInfoByAppid(sAppid);
		// An unknown id gets a splash and a download, with no statistics and no start time.
		if (streamAppItem == null) {
			showSplashPage(sAppid);
			mServiceOperator.startDownloadAppTaskByID(sAppid);
		} else {
			// 重置启动时间
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(sAppid);
			// Any state other than INSTALLED, including DOWNLOADING, is marked downloading and
			// queued again.
			if (streamAppItem.nInstallState != AppInfoNode.APPINSTALLSTATE_INSTALLED) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + sAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup "
						+ sAppid);
				showSplashPage(sAppid);
				streamAppItem.nInstallState = AppInfoNode.APPINSTALLSTATE_DOWNLOADING;
				mServiceOperator.startDownloadAppTaskByID(sAppid);
			} else {
				checkApplicationUpdataAndStart(sAppid);
			}
		}
	}

	// 下载成功
	public void downloadApplicationSucessed(final String sAppid) {
		StreamAppUtil.printTimeLine("AppDownLoad Sucess id:" + sAppid);
		// Shortcut mode opens the app at once and closes this activity.
		if (!bHasAppList) {
			StreamAppUtil.printTimeLine("Start App no applist:" + sAppid);
			mStreamAppManager.startStreamAppByID(sAppid, true, true);
			finish();
		} else {
			// List mode waits 200 ms on the list's handler. isStartNow is true only when sAppid
			// equals mCurrentStartAppid; for example, if the user tapped "A" and "B" finishes,
			// false is passed for "B".
			mApplicationList.postDelayed(new Runnable() {
				public void run() {
					StreamAppUtil.printTimeLine("Start App has applist:" + sAppid);
					boolean isStartNow = false;
					if (StreamAppManager.mCurrentStartAppid != null
							&& StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0) {
						isStartNow = true;
					}
					StreamAppManager.getInstance().saveAppInfoAndStart(sAppid, isStartNow, true);
				}
			}, 200);

		}
		Log.v("StreamApp", "Start APP Byid:" + sAppid);
	}

	public void downloadApplicationFailed(final String sAppname, final String appid) {
		StreamAppUtil.printTimeLine("downloadApplicationFailed");
		// Run on the UI thread, in both modes. The isShowing check keeps at most one
		// failure dialog open.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mErrorAlert == null || !mErrorAlert.isShowing()) {
					// 收集下载信息
					try {
						// Failure data is committed through the download service before the dialog
						// appears; a RemoteException is only printed, and the dialog still shows.
						mServiceOperator.getIDownloadService().commitPointData(appid, null, null,
								4, "", "");
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					mErrorAlert = WebAppActivity.showDownloadDialog(sAppname,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Retry goes through tryDownloadApp, which also dismisses this
									// dialog, and then resets the operator's download start time.
									if (whichButton == DialogInterface.BUTTON_POSITIVE) {
										tryDownloadApp();
										mServiceOperator.start_download_app_time = System
												.currentTimeMillis();
									} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
										// 取消打点
										if (BaseInfo.useStreamAppStatistic(mInstance)) {
											if (TestUtil.PointTime
													.hasPointTime(TestUtil.STREAM_APP_POINT)) {
												if (appid != null) {
													TestUtil.PointTime.getPointTime(
															TestUtil.STREAM_APP_POINT).point();
													if (TestUtil.PointTime.checkCommitEnv(
															StreamAppMainActivity.this, appid,
															TestUtil.STREAM_APP_POINT)) {
														try {
															mServiceOperator
																	.getIDownloadService()
																	.commitPointData0(
																			appid,
																			2,
																			1,
																			"");
														} catch (RemoteException e) {
															e.printStackTrace();
														} catch (Exception e) {

														}
													}
													AppStatus.setAppStatus(appid, 0);
												} else {
													Logger.e("downloadApplicationFailed appid 不能为null的");
												}
											}
										}
										// Finishes the activity only in shortcut mode; in list
										// mode the list stays open.
										closeSplashPage(true);
										mErrorAlert.dismiss();
										mErrorAlert = null;
									}
								}
							});
				}
			}
		});
	}

	protected void onNewIntent_Super(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Reruns the whole mode selection with the new intent; getIntent still returns the original
	 * one, so only this parameter carries the new id.
	 */
	protected void onNewIntent_StreamApp(Intent intent) {

		StreamAppUtil.printTimeLine("onNewIntent-- ");
		initMainActivity(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		onNewIntent_StreamApp(intent);
	}

	// 服务更新下载列表或者图标事件，刷新图标列表
	public void applist_fresh() {
		// Both views are null in a pure shortcut session, where neither is created.
		if (mListViewAdapter != null) {
			mListViewAdapter.notifyDataSetChanged();
		}
		if (mSwipeLayout != null) {
			mSwipeLayout.notifyDataSetChanged();
		}
	}

	// 通知服务更新应用列表
	public void applist_updata() {
		mServiceOperator.StartFreshAppList();
	}

	private void showSplashPage(String sAppid) {
		// The splash learns whether the launch came from a shortcut from the current mode.
		boolean isFromShortCut = !bHasAppList;
		mStreamAppManager.startStreamappSplash(sAppid, null, null, isFromShortCut);
		StreamAppUtil.printTimeLine("showSplashPage By Appid" + sAppid);
	}

	/**
	 * 关闭流应用小闪屏
	 */
	public static void closeSplashPage(boolean toBack) {
		// The live instance is finished only in shortcut mode; in list mode this call does
		// nothing.
		if (mInstance != null && !bHasAppList) {
			mInstance.finish();
		}
	}

	public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
		// Back in shortcut mode finishes explicitly, and the default handling still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && !bHasAppList ) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scan view gets every key first; keys it does not consume fall through to the
		// stream-app handling.
		if (mScanView != null && mScanView.onKeyDown(keyCode, event)) {
			return true;
		} else {
			return onKeyDown_StreamApp(keyCode, event);
		}
	}

	protected void onDestroy_Super() {
		super.onDestroy();
	}

	/**
	 * Unregisters the operator and saves current app data, then resets the static mode flag and
	 * instance so the next creation starts in list mode.
	 */
	protected void onDestroy_StreamApp() {
		super.onDestroy();
		if (mServiceOperator != null) {
			mServiceOperator.unregServiceOperator();
		}
		if (mStreamAppManager != null) {
			mStreamAppManager.saveCurrentAppData();
		}

		bHasAppList = true;
		mInstance = null;
		StreamAppWaiting.closeWaitting();
	}

	@Override
	protected void onDestroy() {
		// Must run before onDestroy_StreamApp, which resets bHasAppList to true; otherwise this
		// check could not tell the modes apart.
		if (bHasAppList && mImageLoader != null) {
			mImageLoader.clearMemoryCache();
		}
		onDestroy_StreamApp();
		// Cleared after the base teardown so no later success callback treats an old id as the one
		// to start.
		StreamAppManager.mCurrentStartAppid = null;
		if (mScanView != null) {
			mScanView.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		// Pause and resume are forwarded to the scan view only when it exists, that is, in list
		// mode.
		super.onPause();
		if (mScanView != null) {
			mScanView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mScanView != null) {
			mScanView.onResume();
		}
	}

	public void finish() {
		super.finish();
	}

	/**
	 * Dismisses any failure dialog. When statistics are on, it stamps slot 0 of the retry timer,
	 * creating the timer if needed, and refreshes or creates the STREAM_APP_POINT timer. It then
	 * downloads mCurrentStartAppid again, not an id passed in.
	 */
	public void tryDownloadApp() {
		if (mErrorAlert != null) {
			mErrorAlert.dismiss();
			mErrorAlert = null;
		}
		if (BaseInfo.useStreamAppStatistic(mInstance)) {
			if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
			} else {
				TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
			}
			if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
			} else {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
		}
		// 启动下载
		mServiceOperator.startDownloadAppTaskByID(StreamAppManager.mCurrentStartAppid);
	}

	// 获取应用的图标路径
	public String getIconUrl(String appid) {
		// Returns null when no service operator has been created.
		String urlicon = null;
		if (mServiceOperator != null) {
			urlicon = mServiceOperator.getIconImageUrl(appid);
		}
		return urlicon;
	}

	//显示扫描页面
	public void showScanView() {
		// Does nothing in shortcut mode, where no scan view exists.
		if(mScanView != null) {
			mScanView.showScanView();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK reach neither the scan view nor super; OK results go to the
		// scan view first.
		if(resultCode == Activity.RESULT_OK){
			if(mScanView != null) {
				mScanView.onActivityResult(requestCode, resultCode, data);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
