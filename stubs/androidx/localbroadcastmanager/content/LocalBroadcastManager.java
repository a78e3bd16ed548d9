/*
 * Stand-in for androidx's LocalBroadcastManager (an AAR that Maven cannot put on the class path):
 * a small working one that delivers broadcasts inside the process, on the main thread.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
	private static LocalBroadcastManager sInstance;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
	private final List<IntentFilter> mFilters = new ArrayList<IntentFilter>();

	private LocalBroadcastManager(Context context) {
		mContext = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mReceivers.add(receiver);
		mFilters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		int i;
		while ((i = mReceivers.indexOf(receiver)) >= 0) {
			mReceivers.remove(i);
			mFilters.remove(i);
		}
	}

	/** Delivers the intent to each receiver whose filter matches it; false when none does. */
	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
		synchronized (this) {
			for (int i = 0; i < mReceivers.size(); i++) {
				if (mFilters.get(i).match(mContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
					targets.add(mReceivers.get(i));
				}
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : targets) {
					receiver.onReceive(mContext, intent);
				}
			}
		});
		return true;
	}
}
