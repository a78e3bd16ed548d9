package io.dcloud.appstream.js;

/** The free-traffic module that was bound or asked for its info last. */
public class TrafficHolder {
	private static final TrafficHolder sInstance = new TrafficHolder();
	private BaseTrafficFree mBaseTrafficFree;

	public static TrafficHolder getInstance() {
		return sInstance;
	}

	public void setBaseTrafficFree(BaseTrafficFree baseTrafficFree) {
		mBaseTrafficFree = baseTrafficFree;
	}

	public BaseTrafficFree getBaseTrafficFree() {
		return mBaseTrafficFree;
	}
}
