package io.dcloud.feature.unimp;

import java.util.HashMap;
import java.util.Map;

/**
 * A callback of a mini program's page, answered by the host. While the call crosses to the host
 * it is kept here under an id.
 */
public abstract class DCUniMPJSCallback {
	private static final Map<String, DCUniMPJSCallback> sPending = new HashMap<String, DCUniMPJSCallback>();
	private static int sNextId = 0;

	public abstract void invoke(Object data);

	public static synchronized String keep(DCUniMPJSCallback callback) {
		String id = String.valueOf(++sNextId);
		sPending.put(id, callback);
		return id;
	}

	public static synchronized DCUniMPJSCallback take(String id) {
		return id != null ? sPending.remove(id) : null;
	}
}
