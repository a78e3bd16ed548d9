/*
 * Tracks the top activity through lifecycle callbacks and scans the running processes for a name.
 * watch must run before getTopRuningActivity can return anything but its argument; the top is held
 * weakly, so tracking does not keep an activity from being collected.
 */
package io.dcloud.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;

/** Which of the app's activities is on top, and which of its processes run. */
public class RuningAcitvityUtil {
	/**
	 * Empty at first, so get() yields null until an activity is created or resumed.
	 */
	private static WeakReference<Activity> sTop = new WeakReference<Activity>(null);
	private static Application sWatched;

	/** Starts following the activities of the application. */
	public static synchronized void watch(Application application) {
		// Calling again with the same application returns early, so its callbacks are registered
		// once.
		if (sWatched == application) {
			return;
		}
		sWatched = application;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				sTop = new WeakReference<Activity>(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Resume also sets the top, so returning to an earlier activity makes it the top
				// again.
				sTop = new WeakReference<Activity>(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Only destroying the tracked activity clears it.
				if (sTop.get() == activity) {
					sTop = new WeakReference<Activity>(null);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/** The activity on top, or the given one when none is known. */
	public static Activity getTopRuningActivity(Activity activity) {
		Activity top = sTop.get();
		// A finishing top is skipped in favour of the argument.
		return top != null && !top.isFinishing() ? top : activity;
	}

	public static boolean isRunningProcess(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
		// A missing service or process list gives false.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(processName)) {
					return true;
				}
			}
		}
		return false;
	}
}
