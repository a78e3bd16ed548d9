/*
 * Tests the mini-program bridge end to end: installing .wgt archives, version queries, opening,
 * showing, hiding and closing screens, events in both directions, menu items, per-screen service
 * binding and the app checker. setUp marks the four numbered services as bindable, initialises
 * UniMPManager and sends onUniMPInit before any other bridge call. Each bridge reply reaches
 * callBack and is stored in answers as "code data", so tests read replies by index. open takes the
 * intent the bridge started and builds that screen as Android would, and screens keeps every
 * controller so that tearDown destroys the screens still alive.
 */
package io.dcloud.feature.unimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;

import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.sdk.multi.DCUniMPService0;
import io.dcloud.feature.sdk.multi.DCUniMPService1;
import io.dcloud.feature.sdk.multi.DCUniMPService2;
import io.dcloud.feature.sdk.multi.DCUniMPService3;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiniProgramTest {
	/**
	 * Base mini-program id. screensBindTheirServicesAndRestartTheHost appends 0 to 3 to it to make
	 * four distinct apps.
	 */
	static final String MP = "__UNI__A1";
	Application app;
	UniMPBridgeModule bridge;
	final List<String> answers = new ArrayList<String>();
	/**
	 * Returns null after recording; some calls in the tests pass a null callback instead, and
	 * those produce no entry.
	 */
	final ICallBack callBack = (code, data) -> {
		answers.add(code + " " + data);
		return null;
	};
	final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		for (Class<? extends android.app.Service> s : Collections.<Class<? extends android.app.Service>>unmodifiableList(
				java.util.Arrays.asList(DCUniMPService0.class, DCUniMPService1.class, DCUniMPService2.class, DCUniMPService3.class))) {
			TestDevice.bindable(s);
		}
		UniMPManager.getInstance().initialize(app);
		bridge = new UniMPBridgeModule(app);
		bridge.handleMethod("onUniMPInit", null);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens) {
			// Screens the test already destroyed are skipped, and the rest are driven through
			// pause, stop and destroy.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	/** A mini program's .wgt, with a password when one is given. */
	File wgt(String appid, String password, String manifest) throws Exception {
		File dir = new File(app.getCacheDir(), "src-" + appid);
		dir.mkdirs();
		Files.write(new File(dir, "manifest.json").toPath(), manifest.getBytes("UTF-8"));
		Files.write(new File(dir, "index.html").toPath(), "<p>mini</p>".getBytes("UTF-8"));
		File wgt = new File(app.getCacheDir(), appid + ".wgt");
		// Deletes any earlier archive so the new entries are not added to an existing zip.
		wgt.delete();
		ZipParameters params = new ZipParameters();
		// A given password turns on standard zip encryption for both entries; without one, the
		// files are stored plainly.
		if (password != null) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		ZipFile zip = password != null ? new ZipFile(wgt, password.toCharArray()) : new ZipFile(wgt);
		zip.addFile(new File(dir, "manifest.json"), params);
		zip.addFile(new File(dir, "index.html"), params);
		return wgt;
	}

	void install(String appid) throws Exception {
		// Installs with no password and the version name 1.0.1, code 101.
		bridge.handleMethod("installUniMP", new Object[] { appid,
				wgt(appid, null, "{\"id\":\"" + appid + "\",\"version\":{\"name\":\"1.0.1\",\"code\":\"101\"}}").getPath(), null, callBack });
	}

	/** Opens the mini program and builds the screen it started, as Android would. */
	DCUniMPActivity open(String appid) throws Exception {
		return openWith("{\"appid\":\"" + appid + "\"}");
	}

	DCUniMPActivity openWith(String params) throws Exception {
		bridge.handleMethod("openUniMP", new Object[] { params, callBack });
		// Consumes the started intent. Its component names the screen class, such as
		// DCUniMPActivity0, and that class is loaded by name.
		Intent intent = shadowOf(app).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends DCUniMPActivity> screen = (Class<? extends DCUniMPActivity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends DCUniMPActivity> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	static ShadowWebView page(DCUniMPActivity screen) {
		// The mini program's page is the WebView found in the screen's decor view.
		return shadowOf(TestDevice.findWebView(screen.getWindow().getDecorView()));
	}

	/** The page's script calls uniMP.sendEventToHost, as the WebView's bridge does. */
	static void pageSends(DCUniMPActivity screen, String event, String data, String callback) throws Exception {
		Object uniMP = page(screen).getJavascriptInterface("uniMP");
		// Calls the registered "uniMP" JavaScript interface by reflection, as page script would.
		uniMP.getClass().getMethod("sendEventToHost", String.class, String.class, String.class).invoke(uniMP, event, data, callback);
		// Idling delivers the posted reply script to the page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eventsFromTheMiniProgramReachTheListeners() throws Exception {
		List<String> heard = new ArrayList<String>();
		// Formats each event as host appid, event name, then the fromAppid, event and data fields
		// of the result.
		UniMPEventListener.setReceiver((appId, appKey, event, result) -> heard.add(appId + " " + event + " " + result.get("fromAppid")
				+ " " + result.get("event") + " " + result.get("data")));
		install(MP);
		DCUniMPActivity screen = open(MP);
		pageSends(screen, "ping", "hello", "onAnswer");
		// With no host listener registered yet, the page's callback gets code -5.
		assertEquals(-5, answerCode(page(screen).getLastEvaluatedJavascript()));
		bridge.handleMethod("onUniMPEventReceive", new Object[] { "H5HOST", "key", "ping" });
		// A second listener for the same event name is ignored; only H5HOST hears the later ping.
		bridge.handleMethod("onUniMPEventReceive", new Object[] { "H5OTHER", "key", "ping" });
		pageSends(screen, "ping", "hello", "onAnswer");
		assertEquals(0, answerCode(page(screen).getLastEvaluatedJavascript()));
		assertEquals("the first listener of a name stays", "[H5HOST ping " + MP + " ping hello]", heard.toString());
	}

	static int answerCode(String js) throws Exception {
		// The reply must be a call to the named callback; the JSON between "onAnswer(" and the
		// final ")" is parsed.
		assertTrue(js, js.startsWith("onAnswer("));
		return new JSONObject(js.substring("onAnswer(".length(), js.length() - 1)).getInt("code");
	}

	@Test
	public void installAndVersion() throws Exception {
		bridge.handleMethod("installUniMP", new Object[] { MP,
				wgt(MP, "secret", "{\"id\":\"" + MP + "\",\"version\":{\"name\":\"2.0\",\"code\":\"200\"}}").getPath(), "secret", callBack });
		// An encrypted archive with the right password installs, answers "0 <appid>", and unpacks
		// into the apps path.
		assertEquals("0 " + MP, answers.get(0));
		assertTrue(new File(BaseInfo.sBaseResAppsPath + MP + "/www/index.html").isFile());
		bridge.handleMethod("getUniMPVersion", new Object[] { MP, callBack });
		// Drops the leading "0 " to parse the version JSON.
		JSONObject version = new JSONObject(answers.get(1).substring(2));
		assertEquals("2.0", version.getString("name"));
		assertEquals("200", version.getString("code"));
		bridge.handleMethod("getUniMPVersion", new Object[] { "__UNI__NONE", callBack });
		// An appid that is not installed answers success with null data.
		assertEquals("0 null", answers.get(2));
		// A wrong password answers with code -1.
		bridge.handleMethod("installUniMP", new Object[] { "__UNI__B", wgt("__UNI__B", "secret", "{}").getPath(), "wrong", callBack });
		assertTrue(answers.get(3).startsWith("-1 "));
	}

	@Test
	public void openShowHideClose() throws Exception {
		install(MP);
		answers.clear();
		DCUniMPActivity screen = open(MP);
		assertEquals("0 success", answers.get(0));
		assertEquals("io.dcloud.feature.sdk.multi.DCUniMPActivity0", screen.getClass().getName());
		assertTrue(page(screen).getLastLoadedUrl().endsWith(MP + "/www/index.html"));
		bridge.handleMethod("showUniMP", new Object[] { MP, callBack });
		// showUniMP restarts the screen with REORDER_TO_FRONT, bringing the existing one forward.
		assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		bridge.handleMethod("hideUniMP", new Object[] { MP, callBack });
		bridge.handleMethod("closeUniMP", new Object[] { MP, callBack });
		assertTrue(screen.isFinishing());
		assertEquals("[0 success, 0 success, 0 success, 0 success]", answers.toString());
		// A path parameter loads that page inside the mini program's www folder instead of
		// index.html.
		DCUniMPActivity atPath = openWith("{\"appid\":\"" + MP + "\",\"path\":\"pages/about.html\"}");
		assertTrue(page(atPath).getLastLoadedUrl().endsWith(MP + "/www/pages/about.html"));
		bridge.handleMethod("closeUniMP", new Object[] { MP, callBack });

		answers.clear();
		// Traced: the uninstalled app gives -3, the null appid gives -2, show with a null callback
		// records nothing, and hiding an unknown app gives -1.
		bridge.handleMethod("openUniMP", new Object[] { "{\"appid\":\"__UNI__NONE\"}", callBack });
		bridge.handleMethod("closeUniMP", new Object[] { null, callBack });
		bridge.handleMethod("showUniMP", new Object[] { MP, null });
		bridge.handleMethod("hideUniMP", new Object[] { "__UNI__NONE", callBack });
		assertEquals("[-3 mini program is not installed, -2 invalid parameter, -1 unknown error]", answers.toString());
	}

	@Test
	public void sendEventToRunningMiniProgramOnly() throws Exception {
		install(MP);
		answers.clear();
		bridge.handleMethod("sendUniMPEvent", new Object[] { MP, "refresh", "{}", callBack });
		// Events are sent only to a running mini program, so before it opens the answer is -4.
		assertEquals("-4 mini program is not running", answers.get(0));
		DCUniMPActivity screen = open(MP);
		bridge.handleMethod("sendUniMPEvent", new Object[] { MP, "refresh", "{\"a\":1}", callBack });
		// Index 2, because the open in between recorded "0 success" at index 1.
		assertEquals("0 success", answers.get(2));
		// The event reaches the page as uni.$emit, with the data passed as a JSON-escaped string.
		assertEquals("uni.$emit(\"refresh\",\"{\\\"a\\\":1}\")", page(screen).getLastEvaluatedJavascript());
	}

	@Test
	public void menuItemsAndTheirClicks() throws Exception {
		install(MP);
		answers.clear();
		// The item without an id is dropped, so the sheet holds a title, two items and a cancel
		// entry, and child 2 is "about".
		bridge.handleMethod("setDefaultMenuItems", new Object[] {
				"{\"items\":[{\"title\":\"分享\",\"id\":\"share\"},{\"title\":\"无id\"},{\"title\":\"关于\",\"id\":\"about\"}]}", callBack });
		DCUniMPActivity screen = open(MP);
		screen.findViewById(io.dcloud.R.id.dcloud_unimp_menu).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		ViewGroup panel = (ViewGroup) ((ViewGroup) sheet.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("title, two items, cancel", 4, panel.getChildCount());
		panel.getChildAt(2).performClick();
		// A menu click answers with the appId and the item id.
		JSONObject click = new JSONObject(answers.get(1).substring(2));
		assertEquals(MP, click.getString("appId"));
		assertEquals("about", click.getString("id"));
		// Menu JSON that cannot be parsed answers -1, and with a null callback nothing is
		// recorded.
		bridge.handleMethod("setDefaultMenuItems", new Object[] { "not json", callBack });
		assertTrue(answers.get(2).startsWith("-1"));
		bridge.handleMethod("setDefaultMenuItems", new Object[] { "not json", null });
		assertEquals("nothing to answer", 3, answers.size());
	}

	@Test
	public void screensBindTheirServicesAndRestartTheHost() throws Exception {
		// Each of the four mini programs opens in its own numbered screen class, bound to its
		// service through mServer.
		for (int i = 0; i < 4; i++) {
			install(MP + i);
			DCUniMPActivity screen = open(MP + i);
			assertEquals("io.dcloud.feature.sdk.multi.DCUniMPActivity" + i, screen.getClass().getName());
			assertNotNull("bound to its service", ReflectionHelpers.getField(screen, "mServer"));
		}
		DCUniMPActivity screen = (DCUniMPActivity) screens.get(3).get();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo host = new ActivityManager.RunningAppProcessInfo();
		host.processName = app.getPackageName();
		// With the host process listed as running, a page event starts no service.
		shadowOf(am).setProcesses(Collections.singletonList(host));
		// Drains the service starts queued while the screens bound, so later checks see only new
		// starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the screens bound
		}
		pageSends(screen, "ping", "1", null);
		assertNull(shadowOf(app).getNextStartedService());
		// With no host process listed, the same event starts DCUniMPService to restart the host.
		shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		pageSends(screen, "ping", "2", null);
		assertEquals(DCUniMPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	void manifest(String base, String id, String code, String orientation) throws Exception {
		File f = new File(base + "__UNI__BOOT/www/manifest.json");
		f.getParentFile().mkdirs();
		// Writes a manifest under the given base; the version object is left out when the code is
		// null.
		Files.write(f.toPath(), ("{\"id\":\"" + id + "\"" + (code != null ? ",\"version\":{\"code\":" + code + "}" : "")
				+ ",\"screenOrientation\":\"" + orientation + "\"}").getBytes("UTF-8"));
	}

	@Test
	public void appCheckerCodesAndCacheCopy() throws Exception {
		// The checker is exercised for the default boot app, __UNI__BOOT.
		BaseInfo.sDefaultBootApp = "__UNI__BOOT";
		// Before any manifest exists the check answers -1001.
		assertEquals(-1001, UniMPAppChecker.checkApp(null, "__UNI__BOOT").getInt("code"));
		manifest(BaseInfo.sBaseResAppsPath, "__UNI__BOOT", "100", "landscape");
		JSONObject first = UniMPAppChecker.checkApp(null, "__UNI__BOOT");
		// A bundled manifest gives code 1; __UNI__OTHER gives -1003.
		assertEquals(1, first.getInt("code"));
		assertEquals(-1003, UniMPAppChecker.checkApp(null, "__UNI__OTHER").getInt("code"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, UniMPAppChecker.getOrientation(null, "__UNI__BOOT", first));
		File cached = new File(BaseInfo.sCacheFsAppsPath + "__UNI__BOOT/www/manifest.json");
		// The first successful check copies the bundled app into the empty cache.
		assertTrue("an empty cache is filled from the bundle", cached.isFile());

		manifest(BaseInfo.sCacheFsAppsPath, "__UNI__BOOT", "100", "portrait");
		// When the cache and the bundle have the same version code, the cache manifest decides the
		// orientation.
		assertEquals("same version: the cache decides", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				UniMPAppChecker.getOrientation(null, "__UNI__BOOT", UniMPAppChecker.checkApp(null, "__UNI__BOOT")));
		manifest(BaseInfo.sBaseResAppsPath, "__UNI__BOOT", "101", "landscape");
		// A newer bundle code of 101 decides, and it is copied into the cache off the main thread,
		// hence the 5 s poll.
		assertEquals("a newer bundle decides", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				UniMPAppChecker.getOrientation(null, "__UNI__BOOT", UniMPAppChecker.checkApp(null, "__UNI__BOOT")));
		assertTrue(TestDevice.waitFor(() -> new String(readQuietly(cached)).contains("101"), 5000));
		// For the -1003 result, getOrientation is expected to return 2.
		assertEquals(2, UniMPAppChecker.getOrientation(null, "__UNI__BOOT", UniMPAppChecker.checkApp(null, "__UNI__OTHER")));
		manifest(BaseInfo.sCacheFsAppsPath, "__UNI__BOOT", "-1002", "portrait");
		// A version code of -1002 in the cached manifest makes the check answer -1002.
		assertEquals(-1002, UniMPAppChecker.checkApp(null, "__UNI__BOOT").getInt("code"));
	}

	/**
	 * Returns an empty array on any read failure so the polling lambda never throws.
	 */
	static byte[] readQuietly(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
