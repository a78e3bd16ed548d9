package io.dcloud.feature.sdk.Interface;

/** A running mini program. */
public interface IUniMP {
	/** Hands the event to the mini program; false when it is not running any more. */
	boolean sendUniMPEvent(String event, Object data);
}
