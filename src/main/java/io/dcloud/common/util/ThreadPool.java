/*
 * Shares one instance holding two executors: a cached pool that starts tasks at once, reusing idle
 * threads, and a single thread that queues tasks in order.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static final ThreadPool sInstance = new ThreadPool();
	private final ExecutorService mPool = Executors.newCachedThreadPool();
	private final ExecutorService mSingle = Executors.newSingleThreadExecutor();

	public static ThreadPool self() {
		return sInstance;
	}

	public void addThreadTask(Runnable task) {
		mPool.execute(task);
	}

	/** Tasks added here run one after another. */
	public void addSingleThreadTask(Runnable task) {
		mSingle.execute(task);
	}
}
