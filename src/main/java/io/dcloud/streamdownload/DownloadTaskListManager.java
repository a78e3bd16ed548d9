/*
 * Process-wide queue that runs FileDownloadTask objects, normally three at a time, and picks the
 * waiting task with the smallest priority number first. Tasks are matched by url, so scheduling a
 * url that is already waiting or downloading only updates its priority. New tasks go into
 * mWaitingTasks, and insertWaitingTasks moves them into mDownloadingTasks and onto a cached thread
 * pool, holding everything back while the launch page is loading. Every list access runs inside a
 * synchronized method of the single instance.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTaskListManager {

	/**
	 * Cap on concurrent downloads; the cached pool itself is unbounded, so only insertWaitingTasks
	 * enforces this limit.
	 */
	private static final int MAX_KERNEL_EXECUTOR_TASK_COUNT = 3;
	/**
	 * Smaller numbers run first; this value is only the starting point of the search.
	 */
	public static final int MAX_TASK_PRIORITY = 9999;
	private static final int WAITING_TASK_MAX_COUNT = 10000;
	/**
	 * Tasks handed to the executor; they leave only through removeDownloadingTasks, and until then
	 * resetTaskPriority still finds them.
	 */
	private List<FileDownloadTask> mDownloadingTasks;
	private List<FileDownloadTask> mWaitingTasks;

	private static DownloadTaskListManager sInstance;

	private ThreadPoolExecutor mKernelExecutor;


	/**
	 * Created on the first call and shared by all callers afterwards.
	 */
	public static DownloadTaskListManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadTaskListManager();
		}
		return sInstance;
	}

	private DownloadTaskListManager() {
		mDownloadingTasks = new ArrayList<FileDownloadTask>();
		mWaitingTasks = new ArrayList<FileDownloadTask>();
		mKernelExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}

	private synchronized FileDownloadTask getHighestPriorityWaitingTask() {
		int currentHighestPriority = MAX_TASK_PRIORITY;
		FileDownloadTask currentHighestPriorityTask = null;
		Iterator<FileDownloadTask> iterator = mWaitingTasks.iterator();
		while (iterator.hasNext()) {
			FileDownloadTask downloadTask = iterator.next();
			// The null check always takes the first task, even one above 9999, and the strict
			// comparison keeps the earliest task on ties. Example: priorities 5, 2, 2 pick the
			// first 2.
			if (currentHighestPriorityTask == null || downloadTask.getPriority() < currentHighestPriority) {
				currentHighestPriority = downloadTask.getPriority();
				currentHighestPriorityTask = downloadTask;
			}
		}
		return currentHighestPriorityTask;
	}

	public synchronized void removeTask(List<DownloadTaskInfo> infos) {
		Iterator<DownloadTaskInfo> iterator = infos.iterator();

		while (iterator.hasNext()) {
			DownloadTaskInfo downloadTaskInfo = iterator.next();
			removeTask(downloadTaskInfo);
		}
	}

	/**
	 * Only waiting tasks can be removed; a download already running is left alone and false is
	 * returned.
	 */
	public synchronized boolean removeTask(DownloadTaskInfo info) {
		FileDownloadTask inWaitingTask = getTaskInWaitingList(info.url);
		if (inWaitingTask != null) {
			mWaitingTasks.remove(inWaitingTask);
			return true;
		}
		return false;
	}

	public synchronized void resetTaskPriority(List<DownloadTaskInfo> infos) {
		Iterator<DownloadTaskInfo> iterator = infos.iterator();

		while (iterator.hasNext()) {
			DownloadTaskInfo nextTaskInfo = iterator.next();
			resetTaskPriority(nextTaskInfo);
		}
	}

	/**
	 * Looks in the waiting list first, then the running list; the result tells callers whether a
	 * new task is still needed.
	 */
	public synchronized boolean resetTaskPriority(DownloadTaskInfo info) {
		boolean alreadyInList;
		FileDownloadTask inWaitingTask = getTaskInWaitingList(info.url);
		if (inWaitingTask != null) {
			inWaitingTask.setPriority(info.priority);
			alreadyInList = true;
		} else {
			FileDownloadTask inDownloadingTask = getTaskInDownloadList(info.url);
			if (inDownloadingTask != null) {
				inDownloadingTask.setPriority(info.priority);
				alreadyInList = true;
			} else {
				alreadyInList = false;
			}
		}
		return alreadyInList;
	}

	public synchronized void scheduleTasks(Context cx, List<DownloadTaskInfo> taskPool) {
		LogUtils.debugDownloadMsg("DownloadTaskListManager#scheduleTasks");
		Iterator<DownloadTaskInfo> iterator = taskPool.iterator();
		while (iterator.hasNext()) {
			DownloadTaskInfo nextTaskInfo = iterator.next();
			boolean alreadyInList = resetTaskPriority(nextTaskInfo);
			if (alreadyInList) {
				continue;
			}
			// Stops adding once the waiting list exceeds WAITING_TASK_MAX_COUNT; the remaining
			// infos are dropped, but tasks already added still start below.
			if (mWaitingTasks.size() > WAITING_TASK_MAX_COUNT) {
				break;
			}
			FileDownloadTask nextTask = nextTaskInfo.createDownloadTask(cx);

			addWaitingTasks(nextTask);
		}
		// Starts tasks once for the whole batch rather than once per item.
		insertWaitingTasks();
	}


	/**
	 * @return false when number of tasks reach the max
	 */
	public synchronized boolean scheduleTask(Context cx, DownloadTaskInfo taskInfo) {
		// Returns true both for a new task and for one that was only reprioritized.
		boolean alreadyInList = resetTaskPriority(taskInfo);
		if (!alreadyInList) {
			if (mWaitingTasks.size() > WAITING_TASK_MAX_COUNT) {
				return false;
			}
			FileDownloadTask task = taskInfo.createDownloadTask(cx);
			addWaitingTasks(task);
			insertWaitingTasks();
		}
		return true;
	}


	public synchronized void addWaitingTasks(FileDownloadTask task) {
		mWaitingTasks.add(task);
	}


	/**
	 * Does nothing while the launch page is loading; queued tasks then wait for a later call to
	 * this method.
	 */
	public synchronized void insertWaitingTasks() {
		if (!BaseInfo.isLoadingLaunchePage()) {
			// Example: with 1 active thread and 5 waiting tasks, min(2, 5) = 2 tasks start. If
			// more than 3 threads are active the count is negative and none start.
			int idleThreadNum = MAX_KERNEL_EXECUTOR_TASK_COUNT - mKernelExecutor.getActiveCount();

			int insertTaskNum = Math.min(idleThreadNum, mWaitingTasks.size());

			for (int i = 0; i <insertTaskNum; i++) {
				insertNextTaskToKernel();
			}
		}
	}

	private synchronized void insertNextTaskToKernel() {
		if (!mWaitingTasks.isEmpty()) {
			// getActiveCount is an approximate figure, so this check is a loose second guard.
			if (mKernelExecutor.getActiveCount() <= MAX_KERNEL_EXECUTOR_TASK_COUNT) {
				FileDownloadTask currentHighestPriorityTask = getHighestPriorityWaitingTask();
				if (currentHighestPriorityTask != null) {
					// The task is moved into the downloading list in the same synchronized step as
					// execute, so no lookup finds it in neither list.
					mKernelExecutor.execute(currentHighestPriorityTask);
					mDownloadingTasks.add(currentHighestPriorityTask);
					mWaitingTasks.remove(currentHighestPriorityTask);
				}
			}
		}
	}

	/**
	 * Does not start another task; the next insertWaitingTasks call fills the freed slot.
	 */
	public synchronized void removeDownloadingTasks(FileDownloadTask task) {
		mDownloadingTasks.remove(task);
	}

	private FileDownloadTask getTaskInDownloadList(String url) {
		FileDownloadTask requestTask = null;
		Iterator<FileDownloadTask> iterator = mDownloadingTasks.iterator();
		while (iterator.hasNext()) {
			FileDownloadTask task = iterator.next();
			// The first task with an equal url wins.
			if (task.getUrl().equals(url)) {
				requestTask = task;
				break;
			}
		}
		return requestTask;
	}

	private FileDownloadTask getTaskInWaitingList(String url) {
		FileDownloadTask requestTask = null;
		Iterator<FileDownloadTask> iterator = mWaitingTasks.iterator();
		while (iterator.hasNext()) {
			FileDownloadTask task = iterator.next();
			if (task.getUrl().equals(url)) {
				requestTask = task;
				break;
			}
		}
		return requestTask;
	}

	public static class DownloadTaskInfo {

		public String url;
		public String filePath;
		/**
		 * The no-argument constructor leaves priority 0 and an empty flag.
		 */
		public int priority = 0;
		public String flag = "";
		public DownloadTaskCallback callback;

		public DownloadTaskInfo() {
		}

		public DownloadTaskInfo(String url, String filePath, int priority, String flag, DownloadTaskCallback callback) {
			this.url = url;
			this.filePath = filePath;
			this.priority = priority;
			this.flag = flag;
			this.callback = callback;
		}

		/**
		 * Each call builds a new task, so it is called once per scheduled info.
		 */
		public FileDownloadTask createDownloadTask(Context cx) {
			return new FileDownloadTask(cx, url, filePath, priority, flag, callback);
		}
	}

}
