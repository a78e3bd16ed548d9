package io.dcloud.common.DHInterface;

/** A web app that the runtime runs; the runtime hands it to its plug-ins. */
public interface IApp {
	String obtainAppId();

	String obtainAppVersionName();

	/** A path of the app made absolute, relative to the page at baseUrl (or the app when null). */
	String convert2AbsFullPath(String baseUrl, String path);

	void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

	void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
