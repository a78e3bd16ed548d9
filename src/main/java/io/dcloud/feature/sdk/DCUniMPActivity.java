package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.dcloud.R;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.share.ActionSheet;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.DCUniMPService;
import io.dcloud.feature.unimp.UniMPManager;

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

	protected abstract void bindMiniAppService();

	protected abstract void uniMPServerCallBack(String type, Bundle data);

	public Context getContext() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppid = getIntent().getStringExtra("appid");
		setContentView(R.layout.dcloud_unimp_activity);
		mWebView = findViewById(R.id.dcloud_unimp_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new PageBridge(), "uniMP");
		findViewById(R.id.dcloud_unimp_menu).setOnClickListener(v -> showMenu());
		// The page that openUniMP names, else the mini program's launch page.
		String path = getIntent().getStringExtra("path");
		mWebView.loadUrl(TextUtils.isEmpty(path) ? WebAppActivity.getLaunchPage(mAppid)
				: "file://" + UniMPManager.wwwPath(mAppid) + path);
		bindMiniAppService();
		UniMPManager.getInstance().onScreenCreated(mAppid, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		UniMPManager.getInstance().onScreenDestroyed(mAppid, this);
	}

	/**
	 * What the mini program's page calls as uniMP.sendEventToHost(event, data, callback): the
	 * host's answer is handed to the page's global function of that name, when one is given.
	 */
	public class PageBridge {
		@JavascriptInterface
		public void sendEventToHost(String event, String data, final String callback) {
			DCUniMPActivity.this.sendEventToHost(event, data, TextUtils.isEmpty(callback) ? null : new DCUniMPJSCallback() {
				@Override
				public void invoke(Object answer) {
					final String js = callback + "(" + JSONObject.wrap(answer) + ")";
					mWebView.post(() -> mWebView.evaluateJavascript(js, null));
				}
			});
		}
	}

	/** An event from the host reaches the mini program's page. */
	public void onUniMPEvent(String event, Object data) {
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
