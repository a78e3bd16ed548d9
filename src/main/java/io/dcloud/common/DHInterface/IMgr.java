package io.dcloud.common.DHInterface;

/** A manager of the web runtime: the app, window, feature and net managers. */
public interface IMgr {
	enum MgrType {
		AppMgr, WindowMgr, FeatureMgr, NetMgr
	}

	Object processEvent(MgrType type, int event, Object args);
}
