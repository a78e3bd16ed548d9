/*
 * Acts as the runtime bridge to UniMPBridgeModule. A .wgt zip holding a manifest and index.html is
 * built in the cache folder. handleMethod is then called by name to init, register for events,
 * install, read the version, set menu items and open the mini program. If opening produced an
 * intent, that activity is built, sent an event, called through its page's uniMP interface and has
 * its menu button clicked. Every path ends by hiding, showing and closing the mini program, and
 * each callback prints its code and data.
 */
package io.dcloud.feature.unimp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.sdk.multi.DCUniMPService0;

import java.io.File;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Plays the runtime's bridge: installs, opens and drives a small mini program. */
@RunWith(RobolectricTestRunner.class)
public class MiniProgramExample {

	@Test
	public void run() throws Exception {
		Application app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		// Made bindable so the mini program's service can be bound under Robolectric.
		TestDevice.bindable(DCUniMPService0.class);
		File src = new File(app.getCacheDir(), "mp");
		src.mkdirs();
		// The manifest's id matches the __UNI__DEMO appid passed to every bridge call below.
		Files.write(new File(src, "manifest.json").toPath(), "{\"id\":\"__UNI__DEMO\",\"version\":{\"name\":\"1.2.0\",\"code\":\"120\"}}".getBytes());
		Files.write(new File(src, "index.html").toPath(), "<h1>demo</h1>".getBytes());
		File wgt = new File(app.getCacheDir(), "demo.wgt");
		// Both files are added at the zip's root, since addFiles uses their plain names.
		new ZipFile(wgt).addFiles(java.util.Arrays.asList(new File(src, "manifest.json"), new File(src, "index.html")));
		ICallBack print = (code, data) -> {
			System.out.println("  callback: " + code + " " + data);
			return null;
		};
		// Prints every event the host side receives, with its appId and result.
		UniMPEventListener.setReceiver((appId, appKey, event, result) -> System.out.println("  host page " + appId + " got " + result));

		UniMPBridgeModule bridge = new UniMPBridgeModule(app);
		bridge.handleMethod("onUniMPInit", null);
		bridge.handleMethod("onUniMPEventReceive", new Object[] { "H5HOST", "key", "greet" });
		System.out.println("installUniMP");
		// Arguments are the appid, the .wgt path, null, and the callback.
		bridge.handleMethod("installUniMP", new Object[] { "__UNI__DEMO", new File(app.getCacheDir(), "demo.wgt").getPath(), null, print });
		DCUniMPActivity screen = null;
		System.out.println("getUniMPVersion");
		bridge.handleMethod("getUniMPVersion", new Object[] { "__UNI__DEMO", print });
		System.out.println("setDefaultMenuItems");
		bridge.handleMethod("setDefaultMenuItems", new Object[] { "{\"items\":[{\"title\":\"关于\",\"id\":\"about\"}]}", print });
		System.out.println("openUniMP");
		bridge.handleMethod("openUniMP", new Object[] { "{\"appid\":\"__UNI__DEMO\"}", print });
		// Null when openUniMP started no activity; then the in-app steps are skipped and only
		// hide, show and close run.
		Intent opened = shadowOf(app).getNextStartedActivity();
		if (opened != null) {
			// The started component's class name picks the DCUniMPActivity subclass, and
			// asSubclass checks it before the activity is built.
			screen = (DCUniMPActivity) Robolectric.buildActivity(
					Class.forName(opened.getComponent().getClassName()).asSubclass(DCUniMPActivity.class), opened).setup().get();
			System.out.println("  running in " + screen.getClass().getSimpleName());
			System.out.println("sendUniMPEvent");
			bridge.handleMethod("sendUniMPEvent", new Object[] { "__UNI__DEMO", "refresh", "{}", print });
			ShadowWebView page = shadowOf(TestDevice.findWebView(screen.getWindow().getDecorView()));
			System.out.println("  the page ran " + page.getLastEvaluatedJavascript());
			System.out.println("the page calls uniMP.sendEventToHost(\"greet\", \"hi\", \"onAnswer\")");
			Object uniMP = page.getJavascriptInterface("uniMP");
			// Reflection is used because the interface object's class is only known at run time;
			// the arguments are event, data and callback name.
			uniMP.getClass().getMethod("sendEventToHost", String.class, String.class, String.class).invoke(uniMP, "greet", "hi", "onAnswer");
			// Runs the main-looper work the page call posted before the last evaluated script is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("  the page ran " + page.getLastEvaluatedJavascript());
			System.out.println("the menu button");
			screen.findViewById(io.dcloud.R.id.dcloud_unimp_menu).performClick();
			System.out.println("  shows " + (ShadowDialog.getLatestDialog().isShowing() ? "the menu" : "nothing"));
		}
		// The same appid-and-callback arguments go to each of the three calls in this order.
		for (String call : new String[] { "hideUniMP", "showUniMP", "closeUniMP" }) {
			System.out.println(call);
			bridge.handleMethod(call, new Object[] { "__UNI__DEMO", print });
		}
	}
}
