package io.dcloud.feature.sdk.Interface;

import io.dcloud.feature.unimp.DCUniMPJSCallback;

/** Hears the events that a running mini program sends to the host. */
public interface IOnUniMPEventCallBack {
	void onUniMPEventReceive(String fromAppKey, String event, Object data, DCUniMPJSCallback callBack);
}
