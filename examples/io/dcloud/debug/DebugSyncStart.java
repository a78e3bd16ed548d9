/*
 * Runs PullDebugActivity against a DevTool serving the sample app's www folder. The intent carries
 * the tool's address, port and appid. The screen's message is printed right after create and again
 * once the tool reports a link. The tool then sends the app's files with a reload command. After a
 * reply containing code 103 reaches the tool, the code prints the synced files' sizes under the
 * device's apps folder and the activity the screen started.
 */
package io.dcloud.debug;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import io.dcloud.TestDevice;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.feature.localsr.R;
import io.dcloud.stubs.AppStoreServer;
import io.dcloud.stubs.DevTool;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The development tool syncs a sample app to the debug screen, then asks it to reload. */
@RunWith(RobolectricTestRunner.class)
public class DebugSyncStart {

	@Test
	public void start() throws Exception {
		DeviceInfo.initPath(TestDevice.prepare());
		DevTool tool = new DevTool(new File(AppStoreServer.ROOT, "apps/H5A0001/www"), "H5A0001").start();
		TestDevice.bindable(WebSocketService.class);
		Intent intent = new Intent().putExtra("ip", "127.0.0.1").putExtra("port", tool.port()).putExtra("appid", "H5A0001");
		// Only create runs here, so the first printed message is the one shown before start and
		// resume.
		ActivityController<PullDebugActivity> controller = Robolectric.buildActivity(PullDebugActivity.class, intent).create();
		PullDebugActivity screen = controller.get();
		TextView shown = screen.findViewById(R.id.pull_msg);
		System.out.println("Screen: " + shown.getText());
		controller.start().resume().visible();
		// Start, resume and visible come first, and the link is awaited for up to 10000 ms before
		// the second print.
		TestDevice.waitFor(() -> tool.links() > 0, 10000);
		System.out.println("Screen: " + shown.getText());
		tool.send("5+", tool.appFiles(), "reload", null);
		// Files are read only after the tool has received a message containing "code":103.
		TestDevice.waitFor(() -> tool.received.stream().anyMatch(m -> m.contains("\"code\":103")), 10000);
		File www = new File(DeviceInfo.sBaseFsRootPath, "apps/H5A0001/www");
		System.out.println("Files written under " + www + ":");
		// A missing file prints 0 bytes, since File.length returns 0 for a path that does not
		// exist.
		for (String f : new String[] { "index.html", "detail.html", "manifest.json", "js/app.js", "css/app.css" }) {
			System.out.println("  " + f + " " + new File(www, f).length() + " bytes");
		}
		// Robolectric records the restart instead of launching it, so the intent is taken from the
		// screen's shadow.
		Intent next = shadowOf(screen).getNextStartedActivity();
		System.out.println("Restarted into " + next.getComponent().getClassName() + " for app " + next.getStringExtra("appid"));
		tool.stop();
	}
}
