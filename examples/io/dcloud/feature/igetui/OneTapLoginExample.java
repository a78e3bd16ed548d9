/*
 * Plays the runtime for GeTuiOAuthService. A GY_APP_ID entry is put into the app's meta-data. An
 * IApp proxy keeps the system-event listeners registered on it in a list, and an IWebview proxy
 * prints every evalJS script. The service is initialised, pre-logs in, and logs in with a
 * univerifyStyle icon. The login's intent is run as UniVerifyActivity and its login button
 * clicked. Its result then goes to every registered listener as an onActivityResult event with
 * request code 1.
 */
package io.dcloud.feature.igetui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the runtime: a page pre-logs in, logs in through the login screen and prints each answer. */
@RunWith(RobolectricTestRunner.class)
public class OneTapLoginExample {

	@Test
	public void run() throws Exception {
		Application app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		AndroidResources.initAndroidResources(app);
		Bundle meta = new Bundle();
		meta.putString("GY_APP_ID", "gy-demo");
		// Set on the package manager's shadow before init, so any meta-data read during init finds
		// GY_APP_ID.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<ISysEventListener> listeners = new ArrayList<ISysEventListener>();
		// Register and unregister calls add to and remove from listeners, and convert2AbsFullPath
		// puts its second argument under /apps/demo/www/. Every other call returns null.
		IApp webApp = (IApp) Proxy.newProxyInstance(IApp.class.getClassLoader(), new Class<?>[] { IApp.class }, (p, m, a) -> {
			if (m.getName().equals("registerSysEventListener")) {
				listeners.add((ISysEventListener) a[0]);
			} else if (m.getName().equals("unregisterSysEventListener")) {
				listeners.remove(a[0]);
			} else if (m.getName().equals("convert2AbsFullPath")) {
				return "/apps/demo/www/" + a[1];
			}
			return null;
		});
		// getActivity and getContext both give the activity, and evalJS prints its script, which
		// is where the page's answers show up.
		IWebview page = (IWebview) Proxy.newProxyInstance(IWebview.class.getClassLoader(), new Class<?>[] { IWebview.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "obtainApp":
				return webApp;
			case "getActivity":
			case "getContext":
				return activity;
			case "evalJS":
				System.out.println("Page got: " + a[0]);
				return null;
			default:
				return null;
			}
		});

		GeTuiOAuthService service = new GeTuiOAuthService();
		service.init(app);
		System.out.println("Service " + service.id + ": " + service.description);
		service.preLogin(page, new JSONArray("[\"preLoginCallback\"]"));
		service.login(page, new JSONArray("[\"loginCallback\",{\"univerifyStyle\":{\"icon\":{\"path\":\"logo.png\"}}}]"));
		// startActivityForResult is recorded rather than run, so the intent comes from the shadow
		// and is built as UniVerifyActivity.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		UniVerifyActivity verify = Robolectric.buildActivity(UniVerifyActivity.class, screen).setup().get();
		verify.findViewById(R.id.uni_verify_login).performClick();
		// Loops over a copy because a listener may unregister itself in onExecute, which would
		// change listeners mid-loop. The arguments mimic onActivityResult: request code 1,
		// RESULT_OK and the screen's result intent.
		for (ISysEventListener l : new ArrayList<ISysEventListener>(listeners)) {
			l.onExecute(ISysEventListener.SysEventType.onActivityResult,
					new Object[] { 1, Activity.RESULT_OK, shadowOf(verify).getResultIntent() });
		}
	}
}
