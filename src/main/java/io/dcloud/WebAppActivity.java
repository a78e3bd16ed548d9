/*
 * Hosts one app per screen. onCreate and onNewIntent both pass the intent to show. If
 * has_stream_splash is true, it draws a splash from the intent's extras; otherwise it loads the
 * page getLaunchPage works out in a new WebView. sCurrent holds the newest created screen until it
 * is destroyed, and showDownloadDialog puts its dialog there. BaseInfo's loading-launch-page flag
 * is set before each load and cleared when the page finishes or fails, or when a screen with a
 * WebView is destroyed.
 */
package io.dcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

import java.io.File;

import org.json.JSONObject;

/**
 * Runs an installed app: its launch page (from www/manifest.json, else index.html) in a WebView.
 * While the app is still downloading ("has_stream_splash"), it shows the app's splash instead.
 */
public class WebAppActivity extends Activity {
	/**
	 * Set on every create and cleared only by that same instance's onDestroy, so destroying an
	 * older screen never clears a newer one.
	 */
	private static WebAppActivity sCurrent = null;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInfo.initPath(getApplicationContext());
		sCurrent = this;
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in line with the intent now shown.
		setIntent(intent);
		show(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sCurrent == this) {
			sCurrent = null;
		}
		// Only a screen that loaded an app set the flag, so only such a screen clears it; a
		// splash-only screen leaves it alone.
		if (mWebView != null) {
			BaseInfo.setLoadingLaunchePage(false);
		}
	}

	private void show(Intent intent) {
		String appid = intent.getStringExtra("appid");
		// A missing has_stream_splash extra defaults to false, so the app is loaded.
		if (intent.getBooleanExtra("has_stream_splash", false)) {
			showSplash(intent);
		} else {
			showApp(appid);
		}
	}

	private void showSplash(Intent intent) {
		LinearLayout splash = new LinearLayout(this);
		splash.setOrientation(LinearLayout.VERTICAL);
		splash.setGravity(Gravity.CENTER);
		splash.setBackgroundColor(Color.WHITE);
		String splashPath = intent.getStringExtra("app_splash_path");
		// The image is added only when the path exists; otherwise the splash is the name and a
		// progress bar.
		if (splashPath != null && new File(splashPath).exists()) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(BitmapFactory.decodeFile(splashPath));
			splash.addView(image);
		}
		TextView name = new TextView(this);
		name.setText(intent.getStringExtra("name"));
		name.setTextColor(Color.BLACK);
		name.setTextSize(20);
		splash.addView(name);
		splash.addView(new ProgressBar(this));
		setContentView(splash);
	}

	/**
	 * Each call makes a new WebView and replaces the content, so a new intent drops the earlier
	 * page.
	 */
	private void showApp(String appid) {
		mWebView = new WebView(this);
		// Both callbacks clear the flag, so a failed load does not leave it set.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				BaseInfo.setLoadingLaunchePage(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				BaseInfo.setLoadingLaunchePage(false);
			}
		});
		FrameLayout root = new FrameLayout(this);
		root.addView(mWebView);
		setContentView(root);
		// Set before loadUrl so the flag is up for the whole load.
		BaseInfo.setLoadingLaunchePage(true);
		mWebView.loadUrl(getLaunchPage(appid));
	}

	/** The launch page of an installed app, as a file URL. */
	public static String getLaunchPage(String appid) {
		// For appid A1 this is sBaseResAppsPath + "A1/" + APP_WWW_FS_DIR, and the manifest is read
		// at that folder plus sConfigXML.
		String www = BaseInfo.sBaseResAppsPath + appid + "/" + BaseInfo.APP_WWW_FS_DIR;
		String launch = "index.html";
		try {
			byte[] manifest = DHFile.readAll(www + BaseInfo.sConfigXML);
			// A missing, unreadable or malformed manifest, or an empty launch_path, leaves
			// index.html; any exception is printed and swallowed.
			if (manifest != null) {
				String path = new JSONObject(new String(manifest, "UTF-8")).optString("launch_path");
				if (!TextUtils.isEmpty(path)) {
					launch = path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "file://" + www + launch;
	}

	/**
	 * The dialog shown when an app failed to download, on the screen that shows its splash:
	 * retry is the positive button, cancel the negative one. Null when no such screen is up.
	 */
	public static AlertDialog showDownloadDialog(String name, DialogInterface.OnClickListener listener) {
		// With no current screen there is no dialog, and callers get null.
		if (sCurrent == null) {
			return null;
		}
		// One listener serves both buttons and tells them apart by its which argument. A null name
		// gives the generic wording. setCancelable(false) stops back and outside taps from
		// dismissing it, so a button must be chosen.
		AlertDialog dialog = new AlertDialog.Builder(sCurrent)
				.setMessage((name != null ? "“" + name + "”" : "应用") + "下载失败")
				.setPositiveButton("重试", listener)
				.setNegativeButton("取消", listener)
				.setCancelable(false)
				.create();
		dialog.show();
		return dialog;
	}
}
