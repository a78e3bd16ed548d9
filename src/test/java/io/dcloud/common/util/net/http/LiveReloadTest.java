/*
 * Drives the local debug server against a stub dev tool over a real socket connection. The server
 * forwards console logs to the tool and turns the tool's reload, file and debug commands into
 * manager events or a local broadcast. A restart command relaunches the boot app and asks to end
 * the process. After the server stops, nothing more is forwarded, and a dropped link is retried on
 * a five-second main-looper timer for a bounded number of attempts. Events that the server passes
 * to the net manager or to EntryProxy are kept as "type event args" strings, which the assertions
 * match.
 */
package io.dcloud.common.util.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXEnvironment;

import io.dcloud.EntryProxy;
import io.dcloud.TestDevice;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.AppConsoleLogUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.debug.WebSocketService;
import io.dcloud.stubs.AppStoreServer;
import io.dcloud.stubs.DevTool;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveReloadTest {
	/** The runtime's net manager, recording the events the server hands it. */
	static class NetMgr extends AbsMgr {
		/**
		 * A copy-on-write list, because the server adds events from its own threads while the test
		 * thread polls the list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		NetMgr(Context context) {
			super(context);
		}

		@Override
		public Object processEvent(IMgr.MgrType type, int event, Object args) {
			// Each event is stored as "type event args", so a reload shows up as "AppMgr 27 null".
			events.add(type + " " + event + " " + args);
			return null;
		}
	}

	Application app;
	Activity activity;
	DevTool tool;
	NetMgr netMgr;
	/**
	 * Calls that reach the core through EntryProxy, such as the restart's "AppMgr 28 H5A0001".
	 */
	final List<String> core = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		WXEnvironment.setApplication(app);
		// The restart command reads this boot app id, and it appears in the recorded core call.
		BaseInfo.sDefaultBootApp = "H5A0001";
		tool = new DevTool(new File(AppStoreServer.ROOT, "apps/H5A0001/www"), "H5A0001").start();
		// Lets the debug socket service be bound under Robolectric so the server can reach the
		// tool.
		TestDevice.bindable(WebSocketService.class);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		netMgr = new NetMgr(app);
		final IApp bootApp = (IApp) java.lang.reflect.Proxy.newProxyInstance(IApp.class.getClassLoader(),
				new Class<?>[] { IApp.class }, (proxy, method, args) -> null);
		// AppMgr queries get the empty app proxy. Every other query gets a class name string,
		// which the relaunch intent then carries as load_dex_direct_info.
		EntryProxy.init((type, event, args) -> {
			core.add(type + " " + event + " " + args);
			return type == IMgr.MgrType.AppMgr ? bootApp : "io.dcloud.FirstPage";
		});
	}

	/**
	 * Returns only once the tool has seen at least one connection, so commands sent afterwards
	 * have a link to travel on.
	 */
	LocalServer2 started() {
		LocalServer2 server = new LocalServer2(netMgr, activity, "127.0.0.1", tool.port());
		server.start();
		assertTrue(TestDevice.waitFor(() -> tool.links() > 0, 10000));
		return server;
	}

	@Test
	public void liveReloadJob() throws Exception {
		LocalServer2 server = started();
		AppConsoleLogUtil.i("console", "page ready");
		assertTrue(TestDevice.waitFor(() -> tool.received.stream().anyMatch(m -> m.contains("console :page ready")), 5000));

		// An empty "reload" becomes AppMgr event 27. A "current" command carrying the app's files
		// becomes a WindowMgr event 14 that names the changed script.
		tool.send("5+", new JSONArray(), "reload", null);
		assertTrue(TestDevice.waitFor(() -> netMgr.events.contains("AppMgr 27 null"), 5000));
		tool.send("5+", tool.appFiles(), "current", null);
		assertTrue(TestDevice.waitFor(() -> netMgr.events.stream().anyMatch(e -> e.startsWith("WindowMgr 14 ") && e.contains("/js/app.js")), 5000));

		List<Intent> debug = new ArrayList<Intent>();
		// The receiver is registered before the debug command is sent so that the broadcast is not
		// missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				debug.add(intent);
			}
		}, new IntentFilter("WEEX_DEBUG_START_WAITING_CONNECT"));
		tool.send("UniApp", new JSONArray(), "debug", "ws://127.0.0.1:9222/devtool");
		assertTrue(TestDevice.waitFor(() -> !debug.isEmpty(), 5000));
		assertEquals("ws://127.0.0.1:9222/devtool", debug.get(0).getStringExtra("debugging_info"));

		// A restart sends the launch intent, records the core call and then asks the process to
		// exit. The two-second wait gives the command time to arrive inside the exit watch.
		assertTrue("restart ends the process", TestDevice.exitAsked(() -> {
			tool.send("5+", new JSONArray(), "restart", null);
			TestDevice.waitFor(() -> false, 2000);
		}));
		assertTrue(core.contains("AppMgr 28 H5A0001"));
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals("io.dcloud.FirstPage", relaunch.getStringExtra("load_dex_direct_info"));
		assertEquals(io.dcloud.appstream.StreamAppMainActivity.class.getName(), relaunch.getComponent().getClassName());

		server.stop();
		// After stop, a new console line must not reach the tool, so the received count stays the
		// same through a 300 ms wait.
		int sent = tool.received.size();
		AppConsoleLogUtil.i("console", "after stop");
		TestDevice.waitFor(() -> false, 300);
		assertEquals(sent, tool.received.size());
	}

	@Test
	public void droppedLinkIsRetriedEveryFiveSecondsTenTimesAtMost() throws Exception {
		started();
		int binds = shadowOf(app).getBoundServiceConnections().size();
		int unbinds = shadowOf(app).getUnboundServiceConnections().size();
		tool.stop();
		// Twelve rounds of five seconds cover more than ten retry intervals. Each round first lets
		// background threads run for a moment in real time, then moves the main looper's clock
		// forward.
		for (int i = 0; i < 12; i++) {
			TestDevice.waitFor(() -> false, 300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		TestDevice.waitFor(() -> false, 300);
		// Exactly ten more unbinds, even though twelve intervals passed. That shows the retries
		// stop at ten, and that each retry releases its binding, so the bound count ends where it
		// started.
		assertEquals("ten retries", unbinds + 10, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals("each retry drops the binding before it", binds, shadowOf(app).getBoundServiceConnections().size());
	}
}
