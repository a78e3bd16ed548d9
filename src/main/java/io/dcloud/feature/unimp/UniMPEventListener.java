package io.dcloud.feature.unimp;

import android.text.TextUtils;

import java.util.Map;

/**
 * A host page's listener for one event name of the mini programs. What it receives goes to the
 * host runtime's receiver.
 */
public class UniMPEventListener {
	/** The host runtime's side: it hands the event to the page that listens. */
	public interface Receiver {
		void onReceive(String appId, String appKey, String eventName, Map<String, Object> result);
	}

	private static Receiver sReceiver;
	private final String mAppId;
	private final String mAppKey;
	private final String mEventName;

	public UniMPEventListener(String appId, String appKey, String eventName) {
		mAppId = appId;
		mAppKey = appKey;
		mEventName = eventName;
	}

	public static void setReceiver(Receiver receiver) {
		sReceiver = receiver;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mEventName);
	}

	public void send(Map<String, Object> result) {
		Receiver receiver = sReceiver;
		if (receiver != null) {
			receiver.onReceive(mAppId, mAppKey, mEventName, result);
		}
	}
}
