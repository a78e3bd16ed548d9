package io.dcloud.common.DHInterface;

/** Hears the system events that reach the app's activity. */
public interface ISysEventListener {
	enum SysEventType {
		/** args: {requestCode, resultCode, data} */
		onActivityResult
	}

	boolean onExecute(SysEventType pEventType, Object pArgs);
}
