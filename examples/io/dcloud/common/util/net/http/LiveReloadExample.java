/*
 * Plays the runtime's net manager around LocalServer2. A DevTool serves the sample app's www
 * folder, and an AbsMgr prints every event it gets. EntryProxy's core answers AppMgr requests with
 * an IApp proxy whose methods all return null. After LocalServer2 starts toward the tool's port
 * and the tool sees a link, a console line is logged. The tool then sends a reload and a writeFile
 * command, and both sides stop.
 */
package io.dcloud.common.util.net.http;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONArray;

import io.dcloud.EntryProxy;
import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.AppConsoleLogUtil;
import io.dcloud.debug.WebSocketService;
import io.dcloud.stubs.AppStoreServer;
import io.dcloud.stubs.DevTool;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the runtime's net manager: starts the live-reload server and lets the tool drive it. */
@RunWith(RobolectricTestRunner.class)
public class LiveReloadExample {

	@Test
	public void run() throws Exception {
		DeviceInfo.initPath(TestDevice.prepare());
		DevTool tool = new DevTool(new File(AppStoreServer.ROOT, "apps/H5A0001/www"), "H5A0001").start();
		TestDevice.bindable(WebSocketService.class);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Prints each event and returns null, so the output lists what LocalServer2 asks of the
		// runtime.
		AbsMgr netMgr = new AbsMgr(activity.getApplicationContext()) {
			@Override
			public Object processEvent(IMgr.MgrType type, int event, Object args) {
				System.out.println("Runtime got event " + type + " " + event + " " + args);
				return null;
			}
		};
		IApp bootApp = (IApp) java.lang.reflect.Proxy.newProxyInstance(IApp.class.getClassLoader(),
				new Class<?>[] { IApp.class }, (proxy, method, args) -> null);
		// Must be set before the server starts; the core gives the boot app for AppMgr events and
		// null for every other manager.
		EntryProxy.init((type, event, args) -> type == IMgr.MgrType.AppMgr ? bootApp : null);
		LocalServer2 server = new LocalServer2(netMgr, activity, "127.0.0.1", tool.port());
		server.start();
		// The phone's side is linked once the tool has its device info.
		TestDevice.waitFor(() -> tool.links() > 0, 10000);
		AppConsoleLogUtil.i("console", "hello from the page");
		tool.send("5+", new JSONArray(), "reload", null);
		// A single writeFile entry pointing at index.html on the tool's own HTTP port, with "/"
		// and "index.html" as its other two arguments.
		tool.send("5+", DevTool.oneFile("writeFile", "http://127.0.0.1:" + tool.port() + "/files/index.html", "/", "index.html"), "current", null);
		// The condition never holds, so this spends the full 2000 ms letting the sent commands be
		// handled before stopping.
		TestDevice.waitFor(() -> false, 2000);
		server.stop();
		tool.stop();
	}
}
