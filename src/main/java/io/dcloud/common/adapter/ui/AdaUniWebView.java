package io.dcloud.common.adapter.ui;

import io.dcloud.common.DHInterface.IWebview;

/** A page of a uni-app: its paths are resolved against the app, not against the page. */
public interface AdaUniWebView extends IWebview {
}
