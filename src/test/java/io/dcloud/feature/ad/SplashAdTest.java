/*
 * Tests the splash-ad handler through its two phases: pulling an ad for a slot, then building the
 * splash view that shows it, along with the statistics it reports, the close callback it fires and
 * how the ad SDKs are started. Ad settings are written to the ad bundle through SP, and
 * AppStoreServer collects the statistics requests the handler sends. The pulled helper must run
 * before shown, because onCreateSplash returns null until an ad has loaded. The heard list records
 * each listener outcome as "success" or "fail <code>", and the closed list records each close
 * callback as "type args"; tests clear both lists by hand between steps.
 */
package io.dcloud.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import io.dcloud.RInformation;
import io.dcloud.TestDevice;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.feature.ad.gdt.GDTAdInitManager;
import io.dcloud.feature.ad.ks.ADKsSplashView;
import io.dcloud.feature.ad.ks.AdKsHandler;
import io.dcloud.feature.ad.ks.KSADInitManager;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;
import io.dcloud.feature.gg.dcloud.ADHandler;
import io.dcloud.stubs.AppStoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
	Application app;
	Activity activity;
	AppStoreServer server;
	/**
	 * Shared by every pull in a test, so outcomes accumulate until a test clears the list.
	 */
	final List<String> heard = new ArrayList<String>();
	final List<String> closed = new ArrayList<String>();
	final ADBaseHandler.OnAdsRequestListener listener = new ADBaseHandler.OnAdsRequestListener() {
		@Override
		public void success(ADBaseHandler handler) {
			heard.add("success");
		}

		@Override
		public void fail(ADBaseHandler handler) {
			// optInt yields 0 when the result has no code, so a bare "fail 0" entry means the
			// handler set no code.
			heard.add("fail " + handler.getResult().optInt("code"));
		}
	};

	@Before
	public void setUp() throws Exception {
		app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		AndroidResources.initAndroidResources(app);
		server = AppStoreServer.start();
		// Pulls read ks_appid from this bundle as the media id, which pullLoadsAnAdForTheSlot
		// checks on both the SDK config and the result.
		SP.setBundleData(ADHandler.BUNDLE, "ks_appid", "ks-app-1");
		SP.setBundleData(ADHandler.BUNDLE, "appid", "H5A0001");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing the static SDK config makes each test observe whether its own pull initialises
		// the SDK.
		KsAdSDK.sConfig = null;
	}

	AdKsHandler pulled(String slot) {
		AdKsHandler handler = new AdKsHandler();
		handler.setAdData("adp1", slot);
		handler.pullAds(activity, "cb", listener);
		// The pull outcome arrives on a posted main-looper task, so without this idle the listener
		// would not have heard anything yet.
		shadowOf(Looper.getMainLooper()).idle();
		return handler;
	}

	ADKsSplashView shown(AdKsHandler handler) {
		// The close callback records its type and arguments and returns null; tests expect "1
		// H5A0001" after a close.
		ADKsSplashView splash = (ADKsSplashView) handler.onCreateSplash(activity, "H5A0001", (type, args) -> {
			closed.add(type + " " + args);
			return null;
		});
		// Attaching the splash to the activity and idling lets the ad view be added and its show
		// report go out.
		activity.setContentView(splash);
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	@Test
	public void pullLoadsAnAdForTheSlot() {
		AdKsHandler handler = pulled("1001");
		assertEquals("[success]", heard.toString());
		assertEquals("ks-app-1", KsAdSDK.sConfig.appId);
		assertEquals("ks-app-1", handler.getResult().optString("mediaId"));
		assertEquals("1001", handler.getResult().optString("slotId"));
		heard.clear();
		// A second pull on a handler that already holds an ad still answers only after the looper
		// runs, as the empty list on the next line shows.
		handler.pullAds(activity, "cb", listener);
		assertEquals("the listener added while loading hears the end", "[]", heard.toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[success]", heard.toString());
	}

	@Test
	public void pullFailureCauses() {
		// Traced outcomes: an empty slot and the non-numeric "abc" both fail with -9999, slot
		// "1000" fails with -40003, and an empty ks_appid after a config reset fails with 40002.
		pulled("");
		pulled("abc");
		pulled("1000");
		SP.setBundleData(ADHandler.BUNDLE, "ks_appid", "");
		KsAdSDK.sConfig = null;
		pulled("1001");
		assertEquals("[fail -9999, fail -9999, fail -40003, fail 40002]", heard.toString());
		heard.clear();
		Bundle meta = new Bundle();
		meta.putString("UNIAD_KS_APPID", "ks-from-manifest");
		// With ks_appid still empty in the bundle, the UNIAD_KS_APPID manifest meta-data supplies
		// the app key, as the next assertion shows.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		pulled("1001");
		assertEquals("ks-from-manifest", KSADInitManager.getInstance().getAppKey());
		String abi = Build.CPU_ABI;
		// An x86 ABI makes the pull fail with -9999. The finally block restores the real value so
		// that later tests see the normal ABI.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		try {
			pulled("1001");
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		}
		assertEquals("[success, fail -9999]", heard.toString());
	}

	@Test
	public void splashHoldsTheAdOnTheConfiguredLook() throws Exception {
		AdKsHandler empty = new AdKsHandler();
		empty.setAdData("adp1", "1001");
		// A null close callback is acceptable here because no ad has loaded, so no splash is
		// built.
		assertNull("no splash before an ad loaded", empty.onCreateSplash(activity, "H5A0001", null));

		ADKsSplashView splash = shown(pulled("1001"));
		assertEquals(1, splash.getImgContainer().getChildCount());
		assertEquals(View.VISIBLE, splash.bottomIcon.getVisibility());
		assertEquals(View.GONE, splash.findViewById(RInformation.getInt(activity, "id", "ad_dcloud_icon_single")).getVisibility());
		assertEquals(app.getString(io.dcloud.R.string.app_name),
				((TextView) splash.findViewById(RInformation.getInt(activity, "id", "ad_dcloud_name"))).getText().toString());
		// Without a configured "bg" value, the splash root falls back to a white background.
		assertEquals(Color.WHITE, ((ColorDrawable) ((ViewGroup) splash.getChildAt(0)).getBackground()).getColor());

		File icon = new File(app.getFilesDir(), "splash.png");
		try (FileOutputStream out = new FileOutputStream(icon)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		SP.setBundleData(ADHandler.BUNDLE, "img", icon.getPath());
		SP.setBundleData(ADHandler.BUNDLE, "bg", "#112233");
		// The "_fs_" value "1" selects the full splash. Together with "img" it shows the single
		// icon and hides the app name and bottom bar.
		SP.setBundleData(ADHandler.BUNDLE, "_fs_", "1");
		ADKsSplashView configured = shown(pulled("1001"));
		assertEquals(View.VISIBLE, configured.findViewById(RInformation.getInt(activity, "id", "ad_dcloud_icon_single")).getVisibility());
		assertEquals(View.GONE, configured.findViewById(RInformation.getInt(activity, "id", "ad_dcloud_name")).getVisibility());
		assertEquals(Color.parseColor("#112233"), ((ColorDrawable) ((ViewGroup) configured.getChildAt(0)).getBackground()).getColor());
		assertEquals("full splash hides the bottom bar", View.GONE, configured.bottomIcon.getVisibility());
		// getBgColor re-reads "bg" on each call, and a value that is not a colour gives white.
		SP.setBundleData(ADHandler.BUNDLE, "bg", "not a colour");
		assertEquals(Color.WHITE, configured.getBgColor());
	}

	@Test
	public void showClickAndEndAreReportedAndCloseOnce() {
		AdKsHandler handler = pulled("1001");
		ADKsSplashView splash = shown(handler);
		// Statistics are sent off the main thread, so the test polls for up to 5 s. The show
		// report carries t=40 and the click report carries t=41.
		assertTrue(TestDevice.waitFor(() -> server.statistics.stream().anyMatch(s -> s.contains("t=40") && s.contains("appid=H5A0001")), 5000));
		// The show counter is stored under show_count_<adpid>_ks, here "adp1".
		assertEquals("1", ADHandler.get("show_count_adp1_ks"));
		splash.getImgContainer().getChildAt(0).performClick();
		assertTrue(TestDevice.waitFor(() -> server.statistics.stream().anyMatch(s -> s.contains("t=41")), 5000));
		ViewGroup ad = (ViewGroup) splash.getImgContainer().getChildAt(0);
		// Clicking the ad view's second child closes the splash once and removes the ad from the
		// image container.
		ad.getChildAt(1).performClick();
		assertEquals("[1 H5A0001]", closed.toString());
		// Running past SHOW_MS lets the ad's timed end fire, which must not close a second time
		// after the skip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KsSplashScreenAd.SHOW_MS));
		assertEquals("the end after a skip does not close again", "[1 H5A0001]", closed.toString());
		assertEquals(0, splash.getImgContainer().getChildCount());

		closed.clear();
		// Slot "1009" loads but fails at show time, and that error also closes the splash.
		shown(pulled("1009"));
		assertEquals("a show error closes", "[1 H5A0001]", closed.toString());

		closed.clear();
		AdKsHandler ended = pulled("1001");
		shown(ended);
		// Left alone, the ad ends after SHOW_MS and the timed end closes the splash once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KsSplashScreenAd.SHOW_MS));
		assertEquals("[1 H5A0001]", closed.toString());
	}

	@Test
	public void appCloseWithoutAdViewWaitsFourAndAHalfSeconds() {
		AdKsHandler handler = pulled("1001");
		ADKsSplashView splash = shown(handler);
		// With no ad view, onSplashClose closes only once 4500 ms have passed since the pull time.
		// Right after the pull nothing closes, and back-dating by 4500 ms closes.
		splash.getImgContainer().removeAllViews();
		handler.onSplashClose(splash);
		assertEquals("[]", closed.toString());
		splash.setPullTime(System.currentTimeMillis() - 4500);
		handler.onSplashClose(splash);
		assertEquals("[1 H5A0001]", closed.toString());
		AdKsHandler other = pulled("1001");
		ADKsSplashView withAd = shown(other);
		// A pull time of 0 passes the time check, yet the attached ad view still keeps the splash
		// open.
		withAd.setPullTime(0);
		other.onSplashClose(withAd);
		assertEquals("an ad view keeps the splash", "[1 H5A0001]", closed.toString());
	}

	@Test
	public void gdtStartsOnceAndBothPassThePersonalSetting() {
		SP.setBundleData(ADHandler.BUNDLE, "gdt_appid", "gdt-1");
		SP.setBundleData(ADHandler.BUNDLE, "personal_ad", "0");
		// A second init does not start the SDK again; sInitCount stays 1.
		GDTAdInitManager.getInstance().init(app);
		GDTAdInitManager.getInstance().init(app);
		assertEquals("gdt-1", GDTAdSdk.sAppKey);
		assertEquals(1, GDTAdSdk.sInitCount);
		// personal_ad "0" is expected to give a personalized state of 1 here and to switch the
		// SDK's personal recommendation off; "1" turns it on at the next pull.
		assertEquals(Integer.valueOf(1), GlobalSetting.sPersonalizedState);
		pulled("1001");
		assertSame(Boolean.FALSE, KsAdSDK.sPersonalRecommend);
		SP.setBundleData(ADHandler.BUNDLE, "personal_ad", "1");
		pulled("1001");
		assertSame(Boolean.TRUE, KsAdSDK.sPersonalRecommend);
		assertNotNull(GDTAdInitManager.getInstance().getAppKey());
	}
}
