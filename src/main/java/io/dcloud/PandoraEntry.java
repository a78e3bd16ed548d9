package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.BaseInfo;

/**
 * The runtime's entry: runs the boot app in WebAppActivity with the extras it was started with.
 */
public class PandoraEntry extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getIntent());
		intent.setClass(this, WebAppActivity.class);
		// The app that the intent names comes first; the default boot app is for an intent that
		// names none.
		if (BaseInfo.sDefaultBootApp != null && intent.getStringExtra("appid") == null) {
			intent.putExtra("appid", BaseInfo.sDefaultBootApp);
		}
		startActivity(intent);
		finish();
	}
}
