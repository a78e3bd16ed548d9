/*
 * Checks the stream-app feature through its script-facing calls: opening an app, routing
 * free-traffic calls to a pluggable module, and sending an activation statistic. Both the app and
 * the page are dynamic proxies that answer only the few methods the feature reads and return null
 * for all others. Each test builds a fresh feature in setUp and must call start before using it,
 * because init and onStart supply the module class names and the activity. The traffic stubs write
 * every callback into one static list so a test can assert which module ran and in what order.
 */
package io.dcloud.appstream.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.stubs.AppStoreServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamFeatureTest {
	/** The runtime's activity. */
	public static class RuntimeActivity extends Activity implements IActivityHandler {
	}

	/**
	 * Static so every stub instance writes to the same list. setUp clears it, which keeps one
	 * test's calls out of the next.
	 */
	static final List<String> calls = new ArrayList<String>();

	/**
	 * Records each callback as "<simple class name> <step>". A subclass therefore logs under its
	 * own name, which lets a test tell which loaded module got a call.
	 */
	public static class CarrierTraffic extends BaseTrafficFree {
		final String name = getClass().getSimpleName();

		public void freetrafficRequest(IWebview w, JSONArray a) {
			calls.add(name + " request");
		}

		public void freetrafficBind(IWebview w, JSONArray a) {
			calls.add(name + " bind");
		}

		public void freetrafficRelease(IWebview w, JSONArray a) {
			calls.add(name + " release");
		}

		public void freetrafficInfo(IWebview w, JSONArray a) {
			calls.add(name + " info");
		}

		/**
		 * Returns false so a test can tell a module's answer apart from the true the feature gives
		 * when no module is loaded.
		 */
		public boolean freetrafficIsValid(IWebview w, JSONArray a) {
			calls.add(name + " isValid");
			return false;
		}

		public void checkTrafficFreeInterface() {
			calls.add(name + " check");
		}
	}

	/**
	 * Exists only to give a second module class with a different logged name.
	 */
	public static class OtherTraffic extends CarrierTraffic {
	}

	RuntimeActivity activity;
	IWebview page;
	StreamAppFeatureImpl feature;

	@Before
	public void setUp() {
		DeviceInfo.initPath(TestDevice.prepare());
		calls.clear();
		// The flag is static and one test sets it to true, so it is reset here for each test.
		BaseInfo.sForHelper = false;
		activity = Robolectric.buildActivity(RuntimeActivity.class).setup().get();
		// convert2AbsFullPath joins its second argument onto the app's www root, so "img/i.png"
		// becomes "/apps/H5HOST/www/img/i.png", as the icon assertion expects. The id and version
		// feed both the open extras and the statistic query.
		IApp app = (IApp) Proxy.newProxyInstance(IApp.class.getClassLoader(), new Class<?>[] { IApp.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "convert2AbsFullPath":
				return "/apps/H5HOST/www/" + a[1];
			case "obtainAppId":
				return "H5HOST";
			case "obtainAppVersionName":
				return "3.1";
			default:
				return null;
			}
		});
		// The page hands out the proxy app and the test activity, so intents the feature starts
		// can be read back from the activity's shadow.
		page = (IWebview) Proxy.newProxyInstance(IWebview.class.getClassLoader(), new Class<?>[] { IWebview.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "obtainApp":
				return app;
			case "obtainFullUrl":
				return "file:///apps/H5HOST/www/index.html";
			case "getContext":
			case "getActivity":
				return activity;
			default:
				return null;
			}
		});
		feature = new StreamAppFeatureImpl();
	}

	/**
	 * Module names are fully qualified class names. init must come before onStart so that the
	 * modules are known when the feature starts.
	 */
	void start(String... modules) {
		feature.init(null, "Stream", modules);
		feature.onStart(activity, null, null);
	}

	@Test
	public void openStartsTheCenterWithTheApp() throws Exception {
		start();
		feature.open(page, new JSONArray("[{\"appid\":\"H5A0001\",\"title\":\"天气\",\"icon\":\"img/i.png\",\"extra\":\"k=v\"}]"));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("io.dcloud.appstream.StreamAppMainActivity", open.getComponent().getClassName());
		assertEquals("H5A0001", open.getStringExtra("appid"));
		assertEquals("天气", open.getStringExtra("name"));
		assertEquals("/apps/H5HOST/www/img/i.png", open.getStringExtra("app_icon"));
		assertEquals("k=v", open.getStringExtra("extras"));
		assertEquals("stream.open", open.getStringExtra("Launcher"));

		// With the helper flag set, the same call opens the list screen and leaves out the name
		// and extras extras.
		BaseInfo.sForHelper = true;
		feature.open(page, new JSONArray("[{\"appid\":\"H5A0002\"}]"));
		Intent helper = shadowOf(activity).getNextStartedActivity();
		assertEquals("io.dcloud.appstream.StreamAppListActivity", helper.getComponent().getClassName());
		assertFalse(helper.hasExtra("name"));
		assertFalse(helper.hasExtra("extras"));
	}

	@Test
	public void freeTrafficGoesToTheFirstModule() throws Exception {
		// Two modules are named, but only the first one is checked, which the single logged entry
		// shows.
		start(CarrierTraffic.class.getName(), OtherTraffic.class.getName());
		assertEquals("[CarrierTraffic check]", calls.toString());
		feature.freetrafficRequest(page, new JSONArray());
		feature.freetrafficRelease(page, new JSONArray());
		// Request and release pass through to the module without storing it in the shared holder.
		// Only bind does that.
		assertNull("request and release keep nothing", TrafficHolder.getInstance().getBaseTrafficFree());
		feature.freetrafficBind(page, new JSONArray());
		BaseTrafficFree bound = TrafficHolder.getInstance().getBaseTrafficFree();
		// bind stores the very object that loadModules returned first, not a new instance.
		assertSame(feature.loadModules().get(0), bound);
		feature.freetrafficInfo(page, new JSONArray());
		assertFalse(feature.freetrafficIsValid(page, new JSONArray()));
		assertEquals("[CarrierTraffic check, CarrierTraffic request, CarrierTraffic release, CarrierTraffic bind, "
				+ "CarrierTraffic info, CarrierTraffic isValid]", calls.toString());
	}

	@Test
	public void withoutModulesNothingHappensAndTrafficIsValid() throws Exception {
		// The holder is a singleton that outlives each test, so it is cleared before checking that
		// nothing gets bound.
		TrafficHolder.getInstance().setBaseTrafficFree(null);
		// This class name is not on the classpath, so no module loads. Every traffic call is then
		// a no-op and isValid reports true.
		start("io.dcloud.appstream.js.NotPackedIn");
		feature.freetrafficBind(page, new JSONArray());
		feature.freetrafficRequest(page, new JSONArray());
		assertTrue(feature.freetrafficIsValid(page, new JSONArray()));
		assertTrue(calls.isEmpty());
		assertNull(TrafficHolder.getInstance().getBaseTrafficFree());
	}

	@Test
	public void activateSendsTheStatistic() throws Exception {
		// The stub server must be running before activate so it can capture the statistic request.
		AppStoreServer server = AppStoreServer.start();
		start();
		feature.activate(page, new JSONArray());
		// The request is sent off the test thread, so the test polls for up to ten seconds for one
		// carrying the app id, s=8 and the version.
		assertTrue(TestDevice.waitFor(() -> server.statistics.stream()
				.anyMatch(s -> s.contains("appid=H5HOST") && s.contains("s=8") && s.contains("v=3.1")), 10000));
	}
}
