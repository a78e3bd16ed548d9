/*
 * Drives AdKsHandler as the ad framework would. Device paths, resources and the app store server
 * are set up, and a ks_appid is stored in the ad bundle. The handler gets its ad data and pulls
 * ads with a listener that prints success or failure. It then creates an ADKsSplashView whose
 * callback prints each event. The main looper is idled after the pull and after the view is shown,
 * the ad's first child is clicked, and the clock is advanced by the splash's show time. The code
 * waits for two statistics and prints the stored show count.
 */
package io.dcloud.feature.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsSplashScreenAd;

import io.dcloud.TestDevice;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.feature.ad.ks.ADKsSplashView;
import io.dcloud.feature.ad.ks.AdKsHandler;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;
import io.dcloud.feature.gg.dcloud.ADHandler;
import io.dcloud.stubs.AppStoreServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the ad framework: pulls a "ks" splash ad, shows it, clicks it and lets it end. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdExample {

	@Test
	public void run() throws Exception {
		Application app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		AndroidResources.initAndroidResources(app);
		AppStoreServer server = AppStoreServer.start();
		// Stored before the handler is built and pulls, so the ks app id is in the bundle when it
		// is read.
		SP.setBundleData(ADHandler.BUNDLE, "ks_appid", "ks-demo-app");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AdKsHandler handler = new AdKsHandler();
		handler.setAdData("adpid-1", "8001");
		handler.pullAds(activity, "cb", new ADBaseHandler.OnAdsRequestListener() {
			@Override
			public void success(ADBaseHandler h) {
				System.out.println("Listener: success " + h.getResult());
			}

			@Override
			public void fail(ADBaseHandler h) {
				System.out.println("Listener: fail " + h.getResult());
			}
		});
		// Runs the tasks the pull posted on the main looper before the splash is created.
		shadowOf(Looper.getMainLooper()).idle();
		ADKsSplashView splash = (ADKsSplashView) handler.onCreateSplash(activity, "H5A0001", (type, args) -> {
			System.out.println("Callback: (" + type + ", " + args + ")");
			return null;
		});
		activity.setContentView(splash);
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) splash.getImgContainer().getChildAt(0)).performClick();
		// Advances the looper clock by KsSplashScreenAd.SHOW_MS so tasks delayed up to the show
		// time run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KsSplashScreenAd.SHOW_MS));
		TestDevice.waitFor(() -> server.statistics.size() >= 2, 5000);
		// The key joins show_count_, the adpid given to setAdData and the ks suffix.
		System.out.println("Shows counted: " + ADHandler.get("show_count_adpid-1_ks"));
	}
}
