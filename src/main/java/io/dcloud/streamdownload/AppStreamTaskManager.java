/*
 * Runs the streamed download of an app. It loads the app's JSON description from disk, or
 * downloads it first, and parses it into an AppInfo kept in mCurrentAppInfo. It then queues the
 * main page, either as an index zip or as single resources, and later queues the remaining
 * resources. Each resource download reports back through a callback that updates resource, page
 * and app statuses and sends finish broadcasts for pages and for the whole app. Visiting a page
 * raises the priority of its tasks and of the pages it refers to, and switching apps pushes the
 * former app's tasks back to 200. Page lookups and resource callbacks act only through
 * mCurrentAppInfo, so scheduleAppTask or resumeDownload must have parsed an app before they have
 * any effect.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.DownloadTaskListManager.DownloadTaskInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Only scheduleResourcesTasks and resourceCallback are synchronized on this instance; the other
 * methods read and replace mCurrentAppInfo without locking.
 */
public class AppStreamTaskManager {
	/**
	 * Tags page broadcasts, and app broadcasts started by resumeDownload or scheduleJsonTask; app
	 * broadcasts from download callbacks carry the callback's own flag instead.
	 */
	private static final String STREAM_FLAG = "appstream";
	private static final String STREAM_JSON_FLAG = "appstreamjson";
	private static final String TAG = AppStreamTaskManager.class.getSimpleName();
	/**
	 * Only handleJson assigns this, and only after it reuses or parses an AppInfo; only
	 * scheduleAppTask clears it, when a different appid arrives.
	 */
	private AppInfo mCurrentAppInfo;    // 当前需要加载的app
	private Context mContext;

	public AppStreamTaskManager(Context cx) {
		mContext = cx;
	}


	/**
	 * 进入应用调度
	 *
	 * @param appid
	 */
	public void scheduleAppTask(String appid) {
		// When merging duplicates, the code keeps the smaller number (JSON tasks use 0 and visited
		// pages use 1), so setting 200 puts the old app's pending tasks behind the new app's.
		if (mCurrentAppInfo != null && !mCurrentAppInfo.getAppid().equals(appid)) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp : reset former app task priority");
			resetAppTaskPriority(mCurrentAppInfo, 200);	// 标记之前任务优先级降到最低
			// Once this is cleared, setCurrentPage and resource callbacks find no app until the
			// new app's JSON has been parsed.
			mCurrentAppInfo = null;
		}

		LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp");
		// Runs both when the app is re-entered and when a new app is entered; handleJson decides
		// whether the in-memory AppInfo is reused.
		scheduleJsonTask(appid, mContext);
	}

	/**
	 * 删除appid的download任务
	 *
	 * @param appid
	 */
	public void removeAppTask(String appid) {
		// Parses the JSON file afresh instead of using mCurrentAppInfo, so any app with a JSON
		// file on disk works; the file's statuses decide which unfinished tasks get removed, and
		// nothing happens if parsing gives null.
		String jsonFilePath = AppStreamUtils.getJsonFilePath(appid);
		AppInfo appInfo = AppStreamUtils.parseAppJson(jsonFilePath, appid);
		if (appInfo != null) {
			List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
			List<DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
			if (!downloadTaskInfos.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#removeAppTask");
				DownloadTaskListManager.getInstance().removeTask(downloadTaskInfos);
			}
		}
	}

	/***
	 * 设置进入url
	 *
	 * @param pageUrl
	 */
	public void setCurrentPage(String pageUrl) {
		// Fetched before the null check; getPageInfos gives an empty list when no app is current.
		List<PageInfo> pageInfos = getPageInfos();

		// 当前进入main page或refer page
		if (null == mCurrentAppInfo) {
			return;
		}

		// 从主page开始查找
		if (resetPageTaskPriority(mCurrentAppInfo.getMainPageInfo(), pageUrl)) {
			return;
		}

		// 在refer page中查找
		for (PageInfo pageInfo : pageInfos) {
			if (resetPageTaskPriority(pageInfo, pageUrl)) {
				return;
			}
		}
	}

	/**
	 * 获取当前app的url
	 *
	 * @param appid
	 * @return
	 */
	public String getCurrentAppRootUrl(String appid) {
		// The appid argument is not consulted; the url always belongs to whichever app is current.
		if (mCurrentAppInfo != null) {
			return mCurrentAppInfo.getUrl();
		} else {
			return null;
		}
	}

	/**
	 * 重新调度应用  继续下载主页   返回键和重启应用后使用
	 * @param appid
     */
	public void resumeDownload(String appid){
		// handleJson reuses the in-memory AppInfo or parses the file; null means the JSON is
		// absent or could not be parsed.
		String filePath = AppStreamUtils.getJsonFilePath(appid);
		AppInfo appInfo = handleJson(filePath, appid);
		if (null != appInfo){
			// The main page is marked done before refreshStatus(true), so the app's status comes
			// from its remaining resources. A finished app is announced, and anything else
			// reschedules all unfinished resources.
			appInfo.setMainPageInfoSuc(true);
			appInfo.refreshStatus(true);
			if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
				onStreamAppOver(appInfo, STREAM_FLAG);
			} else {
				scheduleResourcesTasks(appInfo);
			}
		} else {
			Logger.e("resumeDownload", "appInfo为空，请查看数据信息是否正确");
		}

	}

	/**
	 * 根据pageinfo信息刷新，并判断pageinfo是否匹配pageurl
	 *
	 * @param pageInfo
	 * @return
	 */
	private boolean resetPageTaskPriority(PageInfo pageInfo, String pageUrl) {
		// A finished page (success or fail) is announced again and true ends the caller's search,
		// so no priorities change for it.
		if (pageInfo.getUrl().equals(pageUrl)) {
			if (sendPageInfoBroadcast(pageInfo)) {
				return true;
			}
			// 标记此refer页面优先级;同时标记其主页面和同样被其refer的页的优先级
			resetPageTaskPriority(pageInfo, 1);

			List<PageInfo> referPageInfos = pageInfo.getReferPages();
			for (PageInfo referPageInfo : referPageInfos) {
				// Each referred page gets its own refer priority plus one, so a refer priority of
				// 2 becomes task priority 3.
				resetPageTaskPriority(referPageInfo, referPageInfo.getReferPriority() + 1);
			}
		}
		return false;
	}

	/**
	 * 重置指定页面的调度策略
	 * @param pageInfo
	 * @param priority
     */
	private void resetPageTaskPriority(PageInfo pageInfo, int priority) {
		// The page priority is stored, but only unfinished resources turn into tasks; if all of
		// them are done, the scheduler is not called.
		pageInfo.setPriority(priority);
		List<ResourceInfo> resourceInfos = pageInfo.getResourceInfos();
		List<DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
		if (!downloadTaskInfos.isEmpty()) {
			DownloadTaskListManager.getInstance().resetTaskPriority(downloadTaskInfos);
		}
	}


	/**
	 * 优先级重置为new priority
	 *
	 * @param appInfo
	 * @param priority 优先级
	 */
	private void resetAppTaskPriority(AppInfo appInfo, int priority) {
		// Every page of the app gets the same priority, and then the tasks for all unfinished
		// resources of the app are re-prioritised together.
		List<PageInfo> pageInfos = appInfo.getPageInfos();
		for (PageInfo pageInfo: pageInfos){
			pageInfo.setPriority(priority);
		}
		List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
		List<DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
		if (!downloadTaskInfos.isEmpty()) {
			DownloadTaskListManager.getInstance().resetTaskPriority(downloadTaskInfos);
		}
	}

	/***
	 * 根据resourceinfo 来创建downloadTaskInfo列表
	 * 相同URL只保留一个downloadTaskInfo，防止重复下载
	 *
	 * @param resourceInfos
	 */
	private List<DownloadTaskInfo> loadDownloadTasks(List<ResourceInfo> resourceInfos) {
		// Duplicates are found by a linear scan of the list being built. For example, unfinished
		// resources A(url u, priority 3) and B(url u, priority 1) give one task for u with
		// priority 1 and A's callback.
		List<DownloadTaskInfo> downloadTaskInfos = new ArrayList<DownloadTaskInfo>();
		// 遍历资源信息，创建下载任务
		for (ResourceInfo resourceInfo : resourceInfos) {
			// Only resources not yet downloaded become tasks, so finished files are never queued
			// again.
			if (resourceInfo.getStatus() != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				// Resource urls must be non-null here, because getInfoByUrl calls equals on them.
				DownloadTaskInfo downloadTaskInfo = getInfoByUrl(resourceInfo.getUrl(), downloadTaskInfos);
				if (downloadTaskInfo == null) {
					DownloadTaskInfo taskInfo = makeupDownloadTaskInfo(resourceInfo);
					downloadTaskInfos.add(taskInfo);
				} else {
					//  资源重复，只保留一个,使用优先级较大的值
					int priority = Math.min(downloadTaskInfo.priority, resourceInfo.getPriority());
					downloadTaskInfo.priority = priority;
				}
			}
		}
		return downloadTaskInfos;
	}


	/**
	 * 组装downloadTaskInfo
	 *
	 * @param resourceInfo
	 * @return
	 */
	private DownloadTaskInfo makeupDownloadTaskInfo(ResourceInfo resourceInfo) {
		// Each task keeps its resource in its callback, but resourceCallback matches by url, so
		// every resource sharing a merged url is still updated.
		DownloadTaskInfo taskInfo = new DownloadTaskInfo();
		taskInfo.url = resourceInfo.getUrl();
		taskInfo.filePath = resourceInfo.getFilePath();
		taskInfo.priority = resourceInfo.getPriority();
		// 创建下载任务回调
		taskInfo.callback = generateStreamResourceCallback(resourceInfo);
		return taskInfo;
	}

	/**
	 * 提交任务给工作线程
	 */
	private synchronized void scheduleResourcesTasks(AppInfo appInfo) {
		// Covers every resource of the app; already downloaded ones are left out by
		// loadDownloadTasks.
		List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
		List<DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
		if (!downloadTaskInfos.isEmpty()) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
			DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTaskInfos);
		}
	}

	/**
	 * 返回url 相同的 downloadTaskInfo
	 *
	 * @param url
	 * @param infos
	 * @return
	 */
	private DownloadTaskInfo getInfoByUrl(String url, List<DownloadTaskInfo> infos) {
		for (DownloadTaskInfo info : infos) {
			// Returns the first task with an equal url, or null when the list is empty or none
			// matches.
			if (url.equals(info.url)) {
				return info;
			}
		}
		return null;
	}


	/**
	 * An empty list instead of null lets resourceCallback loop safely when no app is current.
	 */
	private List<ResourceInfo> getResourceInfos() {
		if (mCurrentAppInfo != null) {
			return mCurrentAppInfo.getResourceInfos();
		} else {
			return new ArrayList<ResourceInfo>();
		}
	}

	/**
	 * An empty list instead of null lets setCurrentPage loop safely when no app is current.
	 */
	private List<PageInfo> getPageInfos() {
		if (mCurrentAppInfo != null) {
			return mCurrentAppInfo.getPageInfos();
		} else {
			return new ArrayList<PageInfo>();
		}
	}

	/**
	 * 生成下载任务回调函数
	 */
	private DownloadTaskCallback generateStreamResourceCallback(final ResourceInfo resourceInfo) {
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int status, int errort) {
				resourceCallback(resourceInfo, url, filePath, flag, status, errort);
			}
		};
	}

	/**
	 * 获取下载完成后回调函数的函数体
	 */
	synchronized private void resourceCallback(ResourceInfo resourceInfo1, String url, String filePath, String flag, int status, int errCode) {
		// First pass over all resources of the current app with the finished url. The page is
		// refreshed only if onDownloadFinish returns true, and the app only if the page then
		// reports a change.
		List<ResourceInfo> resoourceInfos = getResourceInfos();
		for (ResourceInfo resourceInfo : resoourceInfos) {
			if (resourceInfo.getUrl().equals(url)) {
				// 更新resourceInfo状态
				if (resourceInfo.onDownloadFinish(status)) {
					PageInfo pageInfo = resourceInfo.getPageInfo();        // 资源对应的页面
					if (refreshPageInfo(pageInfo)) {
						AppInfo appInfo = pageInfo.getAppInfo();
						refreshAppInfo(appInfo, flag);
					}
				}
			}
		}


		// Second pass covers only main-page resources. Here a nonzero error code is recorded with
		// category 3, and if the cascade completes the app, statistic points 3 and 4 are recorded.
		if (mCurrentAppInfo != null) {
			List<ResourceInfo> resourceMain = mCurrentAppInfo.getMainPageInfo().getResourceInfos();
			// 主页资源中存在当前资源才刷新相关的pageinfo和appinfo
			for (ResourceInfo resourceInfo : resourceMain) {
				if (resourceInfo.getUrl().equals(url)) {
					if(errCode!=0){
						TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(errCode, 3);
						TestUtil.PointTime.addErrorInfo(errorInfo);
					}
					if (resourceInfo.onDownloadFinish(status)) {
						PageInfo pageInfo = resourceInfo.getPageInfo();        // 资源对应的页面
						if (refreshPageInfo(pageInfo)) {
							AppInfo appInfo = pageInfo.getAppInfo();
							if (refreshAppInfo(appInfo, flag)) {
								// 流打点
								if (BaseInfo.useStreamAppStatistic(mContext)) {
									TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
									if (pt != null) {
										pt.point(3);
										pt.point(4, 0L);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 更新PageInfo的完成状态
	 *
	 * @param pageInfo
	 * @return
	 */
	private boolean refreshPageInfo(PageInfo pageInfo) {
		// refreshStatus(false) reports whether the page's status changed; only then is the page
		// announced.
		boolean refreshed = false;
		if (pageInfo.refreshStatus(false)) {        // 刷新PageInfo状态（是否有效的）
			sendPageInfoBroadcast(pageInfo);
			refreshed = true;
		}
		return refreshed;
	}

	/**
	 * 通知PageInfo的完成状态
	 *
	 * @param pageInfo
	 * @return
	 */
	private boolean sendPageInfoBroadcast(PageInfo pageInfo) {
		// Returns true only for success or failure, so an in-progress page sends nothing and
		// returns false. A successful main page also marks the app's main page as done before the
		// broadcast.
		boolean refreshed = true;
		String appid = pageInfo.getAppid();
		String pageUrl = pageInfo.getUrl();
		String pageFilePath = pageInfo.getFilePath();
		int type = AppStreamUtils.CONTRACT_TYPE_STREAM_PAGE;
		if (pageInfo.isMainPage()) {
			type = AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE;
		}
		if (pageInfo.getStatus() == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
				pageInfo.getAppInfo().setMainPageInfoSuc(true);
				LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
			}
			LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl=" + pageUrl);
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageUrl, pageFilePath, appid, STREAM_FLAG, type, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		} else if (pageInfo.getStatus() == AppStreamUtils.CONTRACT_STATUS_FAIL) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : " + pageInfo.getUrl());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageUrl, pageFilePath, appid, STREAM_FLAG, type, AppStreamUtils.CONTRACT_STATUS_FAIL);
		} else {
			refreshed = false;
		}
		return refreshed;
	}

	/**
	 * 更新app的完成状态
	 *
	 * @param appInfo
	 * @return
	 */
	private boolean refreshAppInfo(AppInfo appInfo, String flag) {
		// The app is announced only when refreshStatus(false) reports a change, so each state
		// change of the app leads to at most one call to onStreamAppOver.
		boolean refreshed = false;
		if (appInfo.refreshStatus(false)) {            // 刷新AppInfo状态(包括其内容的状态判断)
			onStreamAppOver(appInfo, flag);
			refreshed = true;
		}
		return refreshed;
	}

	/**
	 * 通知app的完成状态
	 *
	 * @param appInfo
	 */
	private void onStreamAppOver(AppInfo appInfo, String flag) {
		// Success first writes the completion marker into the app directory and then broadcasts
		// the www path; an error state broadcasts failure; any other state sends nothing.
		String appid = appInfo.getAppid();
		String appUrl = appInfo.getUrl();
		String appFilePath = AppidUtils.getWWWFilePathByAppid(appInfo.getAppid());
		int type = AppStreamUtils.CONTRACT_TYPE_STREAM_APP;
		if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download success : " + appInfo.getUrl());

			//在离线包完成下载之后，添加索引文件
			StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appInfo.getAppid()));

			AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appid, flag, type, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		} else if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : " + appInfo.getUrl());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appid, flag, type, AppStreamUtils.CONTRACT_STATUS_FAIL);
		}
	}

	/**
	 * 生成下载json任务回调函数
	 */
	private DownloadTaskCallback generateStreamJsonCallback(final String appid) {
		// The download status is not checked: onStreamJsonCompleted gets a null AppInfo, re-reads
		// the file, and judges success by whether it parses. A nonzero error is recorded with
		// category 1.
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int status, int errort) {
				if(errort!=0){
					TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(errort, 1);
					TestUtil.PointTime.addErrorInfo(errorInfo);
				}
				onStreamJsonCompleted(null, appid, url, filePath, false);
			}
		};
	}

	/**
	 * 通过downloadTask 来创建json下载任务
	 *
	 * @param appId
	 * @param cx
	 */
	private void scheduleJsonTask(String appId, Context cx) {
		// A JSON file already on disk skips the download; the JSON task itself is queued with
		// priority 0 so it runs ahead of resource tasks.
		String url = AppStreamUtils.getJsonUrl(appId, cx);
		String filePath = AppStreamUtils.getJsonFilePath(appId);
		AppInfo appInfo = handleJson(filePath, appId);
		if (appInfo != null) {
			// An app that is already complete only gets the whole-app success broadcast. No JSON
			// broadcast and no scheduling happen.
			if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
				String appUrl = appInfo.getUrl();
				String appFilePath = AppidUtils.getWWWFilePathByAppid(appId);
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appId, STREAM_FLAG,
						AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			} else {
				onStreamJsonCompleted(appInfo, appId, url, filePath, false);
			}
		} else {
			//封装Json任务,直接加入下载队列
			DownloadTaskInfo info = new DownloadTaskInfo();
			info.url = url;
			info.filePath = filePath;
			info.priority = 0;
			// 创建下载任务回调
			info.callback = generateStreamJsonCallback(appId);
			// 提交至调度器
			DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
		}
	}

	/***
	 * 处理appjson返回信息--》去生成appinfo
	 *
	 * @param filePath
	 * @param appid
	 */
	private AppInfo handleJson(String filePath, String appid) {
		// If there is no file, this returns null without touching mCurrentAppInfo, and
		// scheduleJsonTask then queues the download.
		File file = new File(filePath);
		AppInfo appInfo = null;
		if (file.exists()) { // json文件下载成功
			LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : find json file");

			// Reusing the in-memory AppInfo for the same app keeps its per-resource statuses
			// instead of starting over from the parsed file. A failed app starts over, so that a
			// retry is reported as the first try was.
			if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)
					&& mCurrentAppInfo.getStatus() != AppInfo.INFO_STATUS_FINISHED_ERROR) {
				appInfo = mCurrentAppInfo;
				appInfo.refreshStatus(true);
			}

			// 解析AppInfo
			if (appInfo == null) {
				appInfo = AppStreamUtils.parseAppJson(filePath, appid);
			}
			if (appInfo != null) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
				mCurrentAppInfo = appInfo;
			} else {
				// An unparsable file is deleted so that the next scheduleJsonTask downloads it
				// again. A second attempt is made after 5 ms, and if that also fails an error info
				// is recorded.
				if (!file.delete()) {
					LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第一次失败");
					try {
						Thread.sleep(5);
						if (!file.delete()) {
							LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第二次失败");
							TestUtil.DCErrorInfo info = new TestUtil.DCErrorInfo(11, 1);
							TestUtil.PointTime.addErrorInfo(info);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return appInfo;
	}

	/**
	 * 处理下载json任务完成后的回调函数
	 *
	 * @param url
	 * @param filePath
	 */
	private void onStreamJsonCompleted(AppInfo appInfo, final String appid, final String url, final String filePath, boolean statisticsLog) {
		// Statistic point 1 is recorded before parsing, so it is set even when the JSON turns out
		// to be unusable.
		if (BaseInfo.useStreamAppStatistic(mContext)) {

			Logger.d("download_manager", "over stream.json ");
			// 流json下载完成打点
			TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(1);
			}
		}
		// Callers with a parsed AppInfo skip parsing again; the download callback passes null so
		// the new file is read.
		if(appInfo == null){
			appInfo = handleJson(filePath, appid);
		}
		if (appInfo == null) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_FAIL);
		} else {
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_SUCCESS);

			// 流json解析成功打点
			if (BaseInfo.useStreamAppStatistic(mContext)) {
				TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
				if (pt != null) {
					pt.point(2);
				}
			}

			// 处理mainPageInfo
			final PageInfo mainPageInfo = appInfo.getMainPageInfo();
			// A main page with a zip url is fetched as one archive. If the archive already exists,
			// it is processed at once with a null flag, and that flag reaches any app broadcast
			// that results.
			if (!TextUtils.isEmpty(mainPageInfo.getZipUrl())) {
				String zipIndexPath = AppStreamUtils.getIndexZipFilePath(appid);
				File fileZipIndex = new File(zipIndexPath);
				if (fileZipIndex.exists()) {
					Log.d("shutao", "存在zip下载");
					onIndexZipCompleted(mainPageInfo, null);
				} else {
					DownloadTaskInfo indeZipFile = new DownloadTaskInfo();
					indeZipFile.url = mainPageInfo.getZipUrl();
					indeZipFile.filePath = AppStreamUtils.getIndexZipFilePath(appid);
					// Priority 1 puts the zip behind the JSON task (0) but ahead of other app
					// tasks when merged by the smaller number.
					indeZipFile.priority = 1;

					// 创建下载任务回调
					indeZipFile.callback = new DownloadTaskCallback() {
						@Override
						public void onDownloadFinish(String url, String filePath, String flag, int status, int errort) {
							// A failure marks the main page as failed and announces it. Any other
							// status is treated as the zip having arrived.
							if (status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
								TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(errort, 2);
								TestUtil.PointTime.addErrorInfo(errorInfo);

								mainPageInfo.setStatus(AppStreamUtils.CONTRACT_STATUS_FAIL);
								sendPageInfoBroadcast(mainPageInfo);
							} else {
								onIndexZipCompleted(mainPageInfo, flag);
							}
						}
					};
					// 提交至调度器
					DownloadTaskListManager.getInstance().scheduleTask(mContext, indeZipFile);
				}
			} else {
				//获取mainpageinfo下载任务，提交至调度器
				List<DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(mainPageInfo.getResourceInfos());
				if (!downloadTaskInfos.isEmpty()) {
					LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
					DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTaskInfos);
				}
			}
		}
	}

	/**
	 * Records statistic point 3 on entry and point 4 on exit, whichever branch runs in between.
	 */
	private void onIndexZipCompleted(PageInfo mainPageInfo, String flag) {
		if (BaseInfo.useStreamAppStatistic(mContext)) {
			// 流zip下载结束打点
			TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(3);
			}
		}

		// An empty list from checkDownloadFile leads to refreshing the page, and then the app;
		// otherwise only the listed resources are queued for download.
		List<ResourceInfo> res = mainPageInfo.checkDownloadFile();
		if (res.size() == 0) {
			if (refreshPageInfo(mainPageInfo)) {
				refreshAppInfo(mainPageInfo.getAppInfo(), flag);
			}
		} else {
			List<DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(res);
			if (!downloadTaskInfos.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTaskInfos);
			}
		}
		if (BaseInfo.useStreamAppStatistic(mContext)) {
			TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pt != null) {
				pt.point(4);
			}
		}
	}
}
