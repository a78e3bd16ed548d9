/*
 * Tests the one-tap login service and the login screen it starts. Page is a fake that acts as both
 * webview and app: it records each script sent to the page and each registered system-event
 * listener. login starts UniVerifyActivity for a result with request code 1. A test then builds
 * that activity from the intent, reads its result intent, and replays it with result() through the
 * listeners the service registered. answer() pulls the JSON payload out of the last callback
 * script, and the login result codes 10, 11 and 12 map to the token, 30003 and 30002 respectively.
 */
package io.dcloud.feature.igetui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.g.gysdk.GYResponse;

import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OneTapLoginTest {
	/** The runtime's page and app, keeping what reaches the page and the event listeners. */
	class Page implements IWebview, IApp {
		/**
		 * Every script the service evaluates, in order; last() reads the newest one.
		 */
		final List<String> scripts = new ArrayList<String>();
		/**
		 * Listeners registered through the app; the service is expected to remove its own listener
		 * when a result arrives.
		 */
		final List<ISysEventListener> listeners = new ArrayList<ISysEventListener>();

		public IApp obtainApp() {
			return this;
		}

		public String obtainFullUrl() {
			return "file:///apps/H5A0001/www/pages/login.html";
		}

		public Context getContext() {
			return activity;
		}

		public Activity getActivity() {
			return activity;
		}

		public IFrameView obtainFrameView() {
			return null;
		}

		public void evalJS(String js) {
			scripts.add(js);
		}

		public String obtainAppId() {
			return "H5A0001";
		}

		public String obtainAppVersionName() {
			return "1.0";
		}

		public String convert2AbsFullPath(String baseUrl, String path) {
			// baseUrl is ignored, so every relative style path resolves to root() plus the path,
			// which is what the style assertions expect.
			return root() + path;
		}

		public void registerSysEventListener(ISysEventListener l, ISysEventListener.SysEventType type) {
			listeners.add(l);
		}

		public void unregisterSysEventListener(ISysEventListener l, ISysEventListener.SysEventType type) {
			listeners.remove(l);
		}

		/**
		 * Throws when no script has been sent yet, so it is only called after a service call that
		 * answers.
		 */
		String last() {
			return scripts.get(scripts.size() - 1);
		}
	}

	Application app;
	Activity activity;
	Page page;
	GeTuiOAuthService service;

	@Before
	public void setUp() {
		app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		AndroidResources.initAndroidResources(app);
		// init reads GY_APP_ID from manifest meta-data, so the id has to be in place before
		// service.init runs.
		setAppId("gy-app-1");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		page = new Page();
		service = new GeTuiOAuthService();
		service.init(app);
	}

	String root() {
		return app.getFilesDir() + "/apps/H5A0001/www/";
	}

	void setAppId(String appId) {
		Bundle meta = new Bundle();
		if (appId != null) {
			meta.putString("GY_APP_ID", appId);
		}
		// Replaces the whole meta-data bundle, so a null appId leaves the key absent rather than
		// empty.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
	}

	static JSONObject answer(String js) throws Exception {
		// Wraps the text between the first '(' and the last ')' in brackets and takes element 1.
		// For example, f("cb",{"code":0}) becomes ["cb",{"code":0}], which yields {"code":0}.
		String args = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
		return new JSONArray("[" + args + "]").getJSONObject(1);
	}

	Intent openLoginScreen(String options) throws Exception {
		// The arguments are the callback id and, only when options are given, the options object:
		// null gives ["cb-login"].
		service.login(page, new JSONArray("[\"cb-login\"" + (options != null ? "," + options : "") + "]"));
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 1 is the same code that result() replays to the listeners.
		assertEquals(1, started.requestCode);
		return started.intent;
	}

	void result(int loginResult, GYResponse response) {
		Intent data = new Intent().putExtra("login_result", loginResult);
		if (response != null) {
			data.putExtra("gy_response", response);
		}
		// Iterates over a copy because a listener unregisters itself inside onExecute, which would
		// otherwise change the list during iteration.
		for (ISysEventListener l : new ArrayList<ISysEventListener>(page.listeners)) {
			// Replays onActivityResult with request code 1, RESULT_OK and the result intent.
			l.onExecute(ISysEventListener.SysEventType.onActivityResult, new Object[] { 1, Activity.RESULT_OK, data });
		}
	}

	@Test
	public void initTakesTheIdDescriptionAndAppId() {
		assertEquals("univerify", service.id);
		assertEquals("一键登录", service.description);
		assertTrue(service.nativeClient);
		assertEquals("gy-app-1", service.appId);
		assertEquals(0, service.HBuilderLauncherFlag);
	}

	@Test
	public void preLoginAnswers() throws Exception {
		service.preLogin(page, new JSONArray("[\"cb-pre\"]"));
		assertTrue(page.last().contains("\"cb-pre\""));
		assertEquals("univerify", answer(page.last()).getString("id"));

		// Once an earlier pre-login has succeeded, the service still reports it (",1,") after the
		// network switches to Wi-Fi.
		TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
		service.preLogin(page, new JSONArray("[\"cb-pre\"]"));
		assertTrue("an earlier pre-login still counts", page.last().contains(",1,"));

		// A fresh service with no earlier pre-login, on Wi-Fi only, answers -20202.
		GeTuiOAuthService fresh = new GeTuiOAuthService();
		fresh.init(app);
		fresh.preLogin(page, new JSONArray("[\"cb-pre\"]"));
		assertEquals(-20202, answer(page.last()).getInt("code"));
		assertEquals("mobile network unavailable", answer(page.last()).getString("message"));

		// With READ_PHONE_STATE denied, the same call answers with PermissionHelper's
		// CODE_NO_PHONE_STATE.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		fresh.preLogin(page, new JSONArray("[\"cb-pre\"]"));
		assertEquals(PermissionHelper.CODE_NO_PHONE_STATE, answer(page.last()).getInt("code"));

		// Without GY_APP_ID, a new service answers -7 with its missing-configuration message.
		setAppId(null);
		GeTuiOAuthService noId = new GeTuiOAuthService();
		noId.init(app);
		noId.preLogin(page, new JSONArray("[\"cb-pre\"]"));
		assertEquals(-7, answer(page.last()).getInt("code"));
		assertEquals("业务参数配置缺失", answer(page.last()).getString("message"));
	}

	@Test
	public void loginOpensTheScreenWithTheStyleAndReturnsTheToken() throws Exception {
		Intent screen = openLoginScreen("{\"univerifyStyle\":{\"fullScreen\":false,\"backgroundImage\":\"img/bg.png\","
				+ "\"icon\":{\"path\":\"img/logo.png\"},\"privacyTerms\":{\"checkedImage\":\"\"},"
				+ "\"buttons\":{\"list\":[{\"provider\":\"weixin\",\"iconPath\":\"img/wx.png\"}]}}}");
		assertEquals(UniVerifyActivity.class.getName(), screen.getComponent().getClassName());
		JSONObject style = new JSONObject(screen.getStringExtra("uni_verify_style"));
		// Relative image paths in the style are resolved against the app root, while an empty
		// checkedImage stays empty.
		assertEquals(root() + "img/bg.png", style.getString("backgroundImage"));
		assertEquals(root() + "img/logo.png", style.getJSONObject("icon").getString("path"));
		assertEquals("", style.getJSONObject("privacyTerms").getString("checkedImage"));
		assertEquals(root() + "img/wx.png", style.getJSONObject("buttons").getJSONArray("list").getJSONObject(0).getString("iconPath"));
		// fullScreen false in the style reaches the intent as a boolean extra.
		assertFalse(screen.getBooleanExtra("fullScreen", true));
		// The service holds exactly one activity-result listener while the screen is open.
		assertEquals(1, page.listeners.size());

		UniVerifyActivity verify = Robolectric.buildActivity(UniVerifyActivity.class, screen).setup().get();
		// The login button finishes the screen with result 10 and a serialized GYResponse.
		verify.findViewById(R.id.uni_verify_login).performClick();
		assertTrue(verify.isFinishing());
		Intent data = shadowOf(verify).getResultIntent();
		assertEquals(10, data.getIntExtra("login_result", 0));
		GYResponse response = (GYResponse) data.getSerializableExtra("gy_response");
		result(10, response);
		JSONObject auth = answer(page.last()).getJSONObject("authResult");
		// Without a stored device id, the openid is "000" plus the gyuid, and that openid is
		// queued under report_uni_verify_GYUID.
		assertEquals("000" + response.getGyuid(), auth.getString("openid"));
		assertTrue(auth.getString("access_token").startsWith("tk-gy-app-1"));
		assertTrue(PlatformUtil.getBundleData("pdr", "report_uni_verify_GYUID").contains("000" + response.getGyuid()));
		assertTrue("the listener is released", page.listeners.isEmpty());
	}

	@Test
	public void loginScreenShowsTheStyleImagesThatExist() throws Exception {
		// Creates every style image except off.png, so only the unchecked image is missing.
		new File(root()).mkdirs();
		for (String name : new String[] { "bg.png", "logo.png", "close.png", "on.png" }) {
			new File(root() + name).createNewFile();
		}
		Intent intent = openLoginScreen("{\"univerifyStyle\":{\"backgroundImage\":\"bg.png\",\"icon\":{\"path\":\"logo.png\"},"
				+ "\"closeIcon\":{\"path\":\"close.png\"},\"privacyTerms\":{\"checkedImage\":\"on.png\",\"uncheckedImage\":\"off.png\"}}}");
		UniVerifyActivity verify = Robolectric.buildActivity(UniVerifyActivity.class, intent).setup().get();
		assertEquals(root() + "bg.png", imagePath(verify.findViewById(R.id.uni_verify_root).getBackground()));
		assertEquals(root() + "logo.png", imagePath(((ImageView) verify.findViewById(R.id.uni_verify_icon)).getDrawable()));
		assertEquals(root() + "close.png", imagePath(verify.findViewById(R.id.uni_verify_close).getBackground()));
		CheckBox privacy = verify.findViewById(R.id.uni_verify_privacy);
		privacy.setChecked(true);
		assertEquals(root() + "on.png", imagePath(privacy.getButtonDrawable().getCurrent()));
		privacy.setChecked(false);
		assertFalse("the missing unchecked image keeps the usual look", privacy.getButtonDrawable().getCurrent() instanceof BitmapDrawable);
	}

	static String imagePath(Drawable drawable) {
		// The shadow bitmap remembers the file it was decoded from, which identifies the image a
		// view shows.
		return shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath();
	}

	@Test
	public void openidLayoutForDeviceIdsOfEachHexLength() throws Exception {
		// The openid is "0", then the id length as two hex digits, then the id and the gyuid.
		// Traced: "abcde" has 5 characters and gives "005abcdeGYU"; the 17-character id gives
		// "011" because 17 is 0x11.
		String[] ids = { "abcde", "0123456789abcdef0" };
		String[] lengths = { "05", "11" };
		for (int i = 0; i < ids.length; i++) {
			PlatformUtil.setBundleData("pdr", "_deviceId", ids[i]);
			// Clearing the queue first lets the later check show that nothing new was queued.
			PlatformUtil.setBundleData("pdr", "report_uni_verify_GYUID", null);
			openLoginScreen(null);
			result(10, new GYResponse(true, 30000, "GYU", "{\"data\":{\"token\":\"t\",\"expiredTime\":1}}"));
			assertEquals("0" + lengths[i] + ids[i] + "GYU", answer(page.last()).getJSONObject("authResult").getString("openid"));
			assertEquals("openids with a device id are not queued", "", PlatformUtil.getBundleData("pdr", "report_uni_verify_GYUID"));
		}
	}

	@Test
	public void eachResultCodeAndTheTeardown() throws Exception {
		// Pairs of login_result and the expected answer code: 11 gives 30003 and 12 gives 30002.
		int[][] cases = { { 11, 30003 }, { 12, 30002 } };
		for (int[] c : cases) {
			openLoginScreen(null);
			result(c[0], null);
			assertEquals(c[1], answer(page.last()).getInt("code"));
			assertTrue(page.listeners.isEmpty());
		}
		openLoginScreen(null);
		// A successful response whose message is not JSON answers -99.
		result(10, new GYResponse(true, 30000, "GYU", "not json"));
		assertEquals(-99, answer(page.last()).getInt("code"));
		openLoginScreen(null);
		// A failed response passes its own code, -20203, through to the page.
		result(10, new GYResponse(false, -20203, null, "{\"msg\":\"no valid pre-login\"}"));
		assertEquals(-20203, answer(page.last()).getInt("code"));
		int before = page.scripts.size();
		// A third-party click broadcast sent after the login has ended must add no script, because
		// the receiver was released.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
				.sendBroadcast(new Intent("3rd_party_login_click").putExtra("3rd_party_login_click", "qq"));
		// The condition never holds, so this only waits 50 ms for any late delivery.
		TestDevice.waitFor(() -> false, 50);
		assertEquals("the receiver is released", before, page.scripts.size());
	}

	@Test
	public void loginScreenButtonsAndTheOtherLoginClick() throws Exception {
		Intent intent = openLoginScreen("{\"univerifyStyle\":{\"privacyTerms\":{\"defaultCheckBoxState\":true},"
				+ "\"buttons\":{\"list\":[{\"provider\":\"weixin\"}]}}}");
		ActivityController<UniVerifyActivity> controller = Robolectric.buildActivity(UniVerifyActivity.class, intent).setup();
		UniVerifyActivity verify = controller.get();
		// defaultCheckBoxState true checks the privacy box, and getCheckBoxState follows the box
		// while the screen is showing.
		assertTrue(service.getCheckBoxState());
		((CheckBox) verify.findViewById(R.id.uni_verify_privacy)).setChecked(false);
		assertFalse(service.getCheckBoxState());
		((LinearLayout) verify.findViewById(R.id.uni_verify_buttons)).getChildAt(0).performClick();
		assertTrue(TestDevice.waitFor(() -> page.last().contains("\"weixin\""), 1000));

		// The close icon finishes the screen with 11 and the switch control with 12.
		verify.findViewById(R.id.uni_verify_close).performClick();
		assertEquals(11, shadowOf(verify).getResultIntent().getIntExtra("login_result", 0));
		UniVerifyActivity other = Robolectric.buildActivity(UniVerifyActivity.class, intent).setup().get();
		other.findViewById(R.id.uni_verify_switch).performClick();
		assertEquals(12, shadowOf(other).getResultIntent().getIntExtra("login_result", 0));

		UniVerifyActivity shown = Robolectric.buildActivity(UniVerifyActivity.class, intent).setup().get();
		// closeAuthView finishes the showing screen, after which getCheckBoxState reports false.
		service.closeAuthView(page, new JSONArray());
		assertTrue(shown.isFinishing());
		assertFalse("no login screen showing", service.getCheckBoxState());
	}

	@Test
	public void landscapeForcesFullScreenAndOptionsWithoutStyle() throws Exception {
		Intent plain = openLoginScreen("{}");
		// Options without univerifyStyle add no style extra and pass fullScreen as false.
		assertNull(plain.getStringExtra("uni_verify_style"));
		assertFalse(plain.getBooleanExtra("fullScreen", true));
		// Ends this login so that its listener is gone before the next login.
		result(11, null);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// With the display rotated to 90 degrees, fullScreen is forced true even though the style
		// asks for false.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Intent landscape = openLoginScreen("{\"univerifyStyle\":{\"fullScreen\":false}}");
		assertTrue(landscape.getBooleanExtra("fullScreen", false));
	}
}
