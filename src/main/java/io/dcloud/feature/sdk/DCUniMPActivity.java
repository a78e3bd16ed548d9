package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

import io.dcloud.WebAppActivity;
import io.dcloud.appstream.share.ActionSheet;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.DCUniMPService;
import io.dcloud.feature.unimp.UniMPManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen that runs a mini program ("appid") in a WebView. It binds its own service, through
 * which the mini program's events and menu clicks reach the host.
 */
public abstract class DCUniMPActivity extends Activity {
	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServer = (DCUniMPService.ServerBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServer = null;
		}
	};
	protected DCUniMPService.ServerBinder mServer;
	protected String mAppid;
	private WebView mWebView;
	/** The events the host sent to this mini program, as "event data". */
	public final List<String> receivedEvents = new ArrayList<String>();

	protected abstract void bindMiniAppService();

	protected abstract void uniMPServerCallBack(String type, Bundle data);

	public Context getContext() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppid = getIntent().getStringExtra("appid");
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.loadUrl(WebAppActivity.getLaunchPage(mAppid));
		bindMiniAppService();
		UniMPManager.getInstance().onScreenCreated(mAppid, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		UniMPManager.getInstance().onScreenDestroyed(mAppid, this);
	}

	/** An event from the host reaches the mini program's page. */
	public void onUniMPEvent(String event, Object data) {
		receivedEvents.add(event + " " + data);
		mWebView.evaluateJavascript("uni.$emit(" + JSONObject.quote(event) + "," + JSONObject.quote(String.valueOf(data)) + ")", null);
	}

	/** The mini program's page sends an event to the host; the callback hears the host's answer. */
	public void sendEventToHost(String event, String data, DCUniMPJSCallback callback) {
		Bundle bundle = new Bundle();
		bundle.putString("appid", mAppid);
		bundle.putString("event", event);
		bundle.putString("data", data);
		bundle.putString("callbackId", DCUniMPJSCallback.keep(callback));
		uniMPServerCallBack("uniMPEvent", bundle);
	}

	/** Shows the menu the host set; a click on an item is reported to the host. */
	public ActionSheet showMenu() {
		final List<MenuActionSheetItem> items = UniMPManager.getInstance().getMenuItems();
		JSONArray titles = new JSONArray();
		for (MenuActionSheetItem item : items) {
			titles.put(new JSONObject(java.util.Collections.singletonMap("title", item.title)));
		}
		ActionSheet sheet = new ActionSheet(this, android.R.style.Theme_Light_NoTitleBar);
		sheet.setCancelButtonTitle("取消");
		sheet.addItems(titles);
		sheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
			@Override
			public void onItemClick(int itemPosition) {
				if (itemPosition > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("appid", mAppid);
					bundle.putString("id", items.get(itemPosition - 1).id);
					uniMPServerCallBack("menuClick", bundle);
				}
			}
		});
		sheet.showMenu();
		return sheet;
	}
}
