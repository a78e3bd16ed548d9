package io.dcloud.common.DHInterface;

/** The window that holds a page. */
public interface IFrameView {
	AbsMgr obtainWindowMgr();
}
