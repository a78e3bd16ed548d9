/*
 * Plays the web runtime against StreamAppFeatureImpl, with a bare RuntimeActivity as host. An IApp
 * and an IWebview are dynamic proxies that answer by method name. The feature is initialised
 * twice, first with no module class names and then with DemoTraffic's name, and free-traffic calls
 * follow each start so both cases print. It then opens an app, prints the started intent,
 * activates, and waits for the app store server to record a statistic containing s=8.
 */
package io.dcloud.appstream.js;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.stubs.AppStoreServer;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the web runtime: starts the stream feature, opens an app, asks for free traffic, activates. */
@RunWith(RobolectricTestRunner.class)
public class StreamFeatureExample {
	/**
	 * Used as the host passed to onStart; it adds nothing to Activity except the IActivityHandler
	 * type.
	 */
	public static class RuntimeActivity extends Activity implements IActivityHandler {
	}

	/** A carrier's free-traffic module, as a runtime may pack one in. */
	public static class DemoTraffic extends BaseTrafficFree {
		/**
		 * Every hook in this module only prints what it got, so the output shows which calls
		 * reached the module.
		 */
		public void freetrafficRequest(IWebview w, JSONArray a) {
			System.out.println("  module: request " + a);
		}

		public void freetrafficBind(IWebview w, JSONArray a) {
			System.out.println("  module: bind " + a);
		}

		public void freetrafficRelease(IWebview w, JSONArray a) {
			System.out.println("  module: release");
		}

		public void freetrafficInfo(IWebview w, JSONArray a) {
			System.out.println("  module: info");
		}

		/**
		 * Reports false whatever the arguments.
		 */
		public boolean freetrafficIsValid(IWebview w, JSONArray a) {
			return false;
		}

		public void checkTrafficFreeInterface() {
			System.out.println("  module: interface checked");
		}
	}

	@Test
	public void run() throws Exception {
		DeviceInfo.initPath(TestDevice.prepare());
		AppStoreServer server = AppStoreServer.start();
		RuntimeActivity activity = Robolectric.buildActivity(RuntimeActivity.class).setup().get();
		// convert2AbsFullPath puts its second argument under /apps/H5HOST/www/, obtainAppId gives
		// H5HOST, and every other method returns the string "1.0". Only methods whose return type
		// accepts a String can be called on this proxy.
		IApp app = (IApp) Proxy.newProxyInstance(IApp.class.getClassLoader(), new Class<?>[] { IApp.class },
				(p, m, a) -> m.getName().equals("convert2AbsFullPath") ? "/apps/H5HOST/www/" + a[1]
						: m.getName().equals("obtainAppId") ? "H5HOST" : "1.0");
		// obtainApp gives the app proxy and obtainFullUrl a file URL; every other method returns
		// the activity, so getters for the activity or context resolve to it.
		IWebview page = (IWebview) Proxy.newProxyInstance(IWebview.class.getClassLoader(), new Class<?>[] { IWebview.class },
				(p, m, a) -> m.getName().equals("obtainApp") ? app : m.getName().equals("obtainFullUrl") ? "file:///index.html" : activity);

		StreamAppFeatureImpl feature = new StreamAppFeatureImpl();
		System.out.println("Without a module:");
		// An empty module list, so the request and validity calls after it run with no module.
		feature.init(null, "Stream", new String[0]);
		feature.onStart(activity, null, null);
		feature.freetrafficRequest(page, new JSONArray("[\"13800000000\"]"));
		System.out.println("  freetrafficIsValid = " + feature.freetrafficIsValid(page, new JSONArray()));
		System.out.println("With a module:");
		// DemoTraffic is named by its binary class name; onStart runs again after this init before
		// the module calls.
		feature.init(null, "Stream", new String[] { DemoTraffic.class.getName() });
		feature.onStart(activity, null, null);
		feature.freetrafficBind(page, new JSONArray("[\"13800000000\"]"));
		System.out.println("  freetrafficIsValid = " + feature.freetrafficIsValid(page, new JSONArray()));

		// One app object with appid, title and icon; the intent that open starts is then read from
		// the activity's shadow.
		feature.open(page, new JSONArray("[{\"appid\":\"H5A0001\",\"title\":\"天气\",\"icon\":\"icon.png\"}]"));
		Intent open = shadowOf(activity).getNextStartedActivity();
		System.out.println("open started " + open.getComponent().getShortClassName() + " with " + open.getExtras());
		feature.activate(page, new JSONArray());
		// Waits up to 10000 ms for any recorded statistic containing s=8 after activate.
		TestDevice.waitFor(() -> server.statistics.stream().anyMatch(s -> s.contains("s=8")), 10000);
	}
}
