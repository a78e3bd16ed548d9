package io.dcloud.common.DHInterface;

import java.util.ArrayList;
import java.util.List;

/** Messages between features: each listener hears the messages of its flag. */
public class FeatureMessageDispatcher {
	public abstract static class StrongMessageListener {
		final String mFlag;

		public StrongMessageListener(String flag) {
			mFlag = flag;
		}

		public abstract void onReceiver(Object pArgs);
	}

	private static final List<StrongMessageListener> sListeners = new ArrayList<StrongMessageListener>();

	public static synchronized void registerListener(StrongMessageListener listener) {
		sListeners.add(listener);
	}

	public static synchronized void unregisterListener(StrongMessageListener listener) {
		sListeners.remove(listener);
	}

	/** Hands the message to the listeners of its flag; returns how many heard it. */
	public static int dispatchMessage(String flag, Object args) {
		List<StrongMessageListener> targets = new ArrayList<StrongMessageListener>();
		synchronized (FeatureMessageDispatcher.class) {
			for (StrongMessageListener l : sListeners) {
				if (l.mFlag.equals(flag)) {
					targets.add(l);
				}
			}
		}
		for (StrongMessageListener l : targets) {
			l.onReceiver(args);
		}
		return targets.size();
	}
}
