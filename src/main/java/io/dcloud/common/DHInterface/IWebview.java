package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/** A page of the web runtime; the runtime hands it to the plug-ins that the page calls. */
public interface IWebview {
	IApp obtainApp();

	String obtainFullUrl();

	Context getContext();

	Activity getActivity();

	IFrameView obtainFrameView();

	/** Runs the script in the page. */
	void evalJS(String js);
}
