package io.dcloud.common.DHInterface;

/** The runtime's core: it hands each event to the manager of the given type. */
public interface ICore {
	Object dispatchEvent(IMgr.MgrType type, int event, Object args);
}
