/*
 * Exercises the pull-debug flow between the device and a stub dev tool, covering the screen, the
 * relaunch entry, the copy service and the helpers that write synced files. The screen connects to
 * the tool's address, greets it, and answers each command with a reply code the tests read back
 * from the tool's received messages. Writes and deletes are answered with 101, a refused path with
 * 102, reload with 103, restart with 104, a finished "current" sync with 105, a full package with
 * 106 and debug with 107. Several tests also check that paths leading out of the app folder are
 * refused and nothing is written outside it. Static fields such as the boot app id and the SDK
 * level are set per test and reset so they do not carry over.
 */
package io.dcloud.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import io.dcloud.PandoraEntry;
import io.dcloud.TestDevice;
import io.dcloud.WebAppActivity;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.debug.model.CMDModel;
import io.dcloud.feature.localsr.R;
import io.dcloud.stubs.AppStoreServer;
import io.dcloud.stubs.DevTool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DebugSyncTest {
	static final String APPID = "H5A0001";
	/**
	 * The source tree the tool serves. Its files are compared byte for byte with the copies
	 * written on the device.
	 */
	static final File SAMPLE = new File(AppStoreServer.ROOT, "apps/" + APPID + "/www");
	Application app;
	DevTool tool;
	File www;

	@Before
	public void setUp() throws Exception {
		app = TestDevice.prepare();
		DeviceInfo.initPath(app);
		// Where synced files for the app land under the device's file root.
		www = new File(DeviceInfo.sBaseFsRootPath, "apps/" + APPID + "/www");
		tool = new DevTool(SAMPLE, APPID).start();
		TestDevice.bindable(WebSocketService.class);
		// The boot app id is static and some tests set it, so each test starts with none.
		BaseInfo.sDefaultBootApp = null;
	}

	@After
	public void tearDown() throws Exception {
		tool.stop();
	}

	Intent debugIntent() {
		return new Intent().putExtra("ip", "127.0.0.1").putExtra("port", tool.port()).putExtra("appid", APPID);
	}

	/**
	 * The link count is taken before the screen is built, so a new screen's connection is seen
	 * even while earlier screens in the same test are still linked.
	 */
	PullDebugActivity open() {
		int links = tool.links();
		PullDebugActivity screen = Robolectric.buildActivity(PullDebugActivity.class, debugIntent()).setup().get();
		assertTrue("the new screen links up", TestDevice.waitFor(() -> tool.links() > links, 10000));
		return screen;
	}

	static String text(PullDebugActivity screen) {
		return ((TextView) screen.findViewById(R.id.pull_msg)).getText().toString();
	}

	/**
	 * Works on a copy of the received messages because the tool thread may append while this loop
	 * runs. Messages without a return value, such as the greeting, are skipped.
	 */
	List<Integer> codes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (String m : new ArrayList<String>(tool.received)) {
			CMDModel model = com.alibaba.fastjson.JSON.parseObject(m, CMDModel.class);
			if (model.getReturnValue() != null) {
				codes.add(model.getReturnValue().getCode());
			}
		}
		return codes;
	}

	/**
	 * Counts add up over the whole test, so later checks in one test ask for higher totals, such
	 * as six 101 replies after five.
	 */
	boolean answered(int code, int times) {
		return TestDevice.waitFor(() -> java.util.Collections.frequency(codes(), code) >= times, 10000);
	}

	/**
	 * Returns the text of the latest reply with this code, or null if no such reply arrived.
	 */
	String lastMessage(int code) {
		String found = null;
		for (String m : new ArrayList<String>(tool.received)) {
			CMDModel model = com.alibaba.fastjson.JSON.parseObject(m, CMDModel.class);
			if (model.getReturnValue() != null && model.getReturnValue().getCode() == code) {
				found = model.getReturnValue().getStr();
			}
		}
		return found;
	}

	@Test
	public void syncWritesFilesUnpacksPackagesRefusesAndDeletes() throws Exception {
		PullDebugActivity screen = open();
		assertEquals("连接成功", text(screen));
		// The first message the tool gets is the greeting, which carries the device platform.
		CMDModel hello = com.alibaba.fastjson.JSON.parseObject(tool.received.get(0), CMDModel.class);
		assertEquals("Android", hello.getMobile().getPlatform());

		tool.send("5+", tool.appFiles(), "current", null);
		// Writing the app's files is answered with one 101 per file, at least five here, and then
		// a single 105 when the batch is done.
		assertTrue(answered(101, 5));
		assertTrue(answered(105, 1));
		assertEquals(new String(Files.readAllBytes(new File(SAMPLE, "js/app.js").toPath())),
				new String(Files.readAllBytes(new File(www, "js/app.js").toPath())));

		// A file that is not in the package. Its removal shows that a full package replaces the
		// app folder rather than merging into it.
		new File(www, "stale.html").createNewFile();
		tool.send("5+", tool.fullPackage(), "current", null);
		assertTrue(answered(106, 1));
		assertEquals("HX_Device_Log_SyncResource_Completed", lastMessage(106));
		assertTrue(TestDevice.waitFor(() -> "同步手机端程序文件完成".equals(text(screen)), 2000));
		assertTrue(new File(www, "index.html").isFile());
		assertFalse("the package replaces the app", new File(www, "stale.html").exists());

		// The target folder climbs out of the app root. The write is refused with 102, the screen
		// shows the error, and no file appears at the file root.
		tool.send("5+", DevTool.oneFile("writeFile", "http://127.0.0.1:" + tool.port() + "/files/index.html", "../../..", "evil.html"), "current", null);
		assertTrue(answered(102, 1));
		assertTrue(TestDevice.waitFor(() -> text(screen).startsWith("invalid path"), 2000));
		assertFalse(new File(DeviceInfo.sBaseFsRootPath, "evil.html").exists());

		// Deleting a file is also answered with 101, the sixth one in this test.
		tool.send("5+", DevTool.oneFile("deleteFile", null, "/js/", "app.js"), "current", null);
		assertTrue(answered(101, 6));
		assertFalse(new File(www, "js/app.js").exists());
	}

	@Test
	public void refreshCommandsRelaunchAndAnswer() throws Exception {
		// The boot app differs from the synced one, which shows that a reload relaunches the
		// synced app id and not the boot app.
		BaseInfo.sDefaultBootApp = "H5A0002";
		PullDebugActivity screen = open();
		tool.send("5+", tool.appFiles(), "reload", null);
		assertTrue(answered(103, 1));
		Intent relaunch = shadowOf(screen).getNextStartedActivity();
		assertEquals(PandoraEntry.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(APPID, relaunch.getStringExtra("appid"));
		assertTrue(screen.isFinishing());
		// Following the relaunch through the entry screen shows that the synced app is the one
		// started.
		PandoraEntry entry = Robolectric.buildActivity(PandoraEntry.class, relaunch).setup().get();
		assertEquals("the app just synced runs", APPID, shadowOf(entry).getNextStartedActivity().getStringExtra("appid"));

		PullDebugActivity uni = open();
		// A UniApp reload restarts through an intent flagged debug_restart, and it makes the
		// synced app the boot app.
		tool.send("UniApp", new com.alibaba.fastjson.JSONArray(), "reload", null);
		assertTrue(answered(103, 2));
		assertEquals("HX_Device_Log_SyncResource_Completed", lastMessage(103));
		Intent weex = shadowOf(uni).getNextStartedActivity();
		assertTrue(weex.getBooleanExtra("debug_restart", false));
		assertEquals(APPID, BaseInfo.sDefaultBootApp);

		PullDebugActivity other = open();
		tool.send("5+", tool.appFiles(), "current", null);
		assertTrue(answered(105, 1));
		tool.send("5+", new com.alibaba.fastjson.JSONArray(), "debug", "ws://127.0.0.1:9999/debug");
		assertTrue(answered(107, 1));
		assertTrue("restart ends the process", TestDevice.exitAsked(() -> {
			tool.send("5+", new com.alibaba.fastjson.JSONArray(), "restart", null);
			TestDevice.waitFor(() -> false, 2000);
		}));
		assertTrue(answered(104, 1));
		assertEquals(PandoraEntry.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoQuickReloadsAnswerOne103() throws Exception {
		PullDebugActivity screen = open();
		tool.send("Wap2App", new com.alibaba.fastjson.JSONArray(), "reload", null);
		tool.send("Wap2App", new com.alibaba.fastjson.JSONArray(), "reload", null);
		assertTrue(answered(103, 1));
		TestDevice.waitFor(() -> false, 1500);
		assertEquals(1, java.util.Collections.frequency(codes(), 103));
		assertNotNull(screen);
	}

	@Test
	public void noAddressShowsTheErrorThenANewIntentLinksUp() {
		// With no ip or port extras the screen only shows the error. A later new intent with an
		// address makes it connect.
		ActivityController<PullDebugActivity> screen =
				Robolectric.buildActivity(PullDebugActivity.class, new Intent()).setup();
		TestDevice.waitFor(() -> false, 200);
		assertEquals("ip或者port不能为空", text(screen.get()));
		screen.newIntent(debugIntent());
		assertTrue("the new intent's address is used", TestDevice.waitFor(() -> tool.links() > 0, 10000));
	}

	@Test
	public void storagePermissionOnAndroid9AndBelow() {
		// SDK 28 sends the screen down the storage-permission path. The static field is restored
		// to 35 in finally because it outlives the test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			PullDebugActivity screen = Robolectric.buildActivity(PullDebugActivity.class, debugIntent()).setup().get();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dcloud_debug_warning_tips), shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestDevice.waitFor(() -> false, 50);
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
			assertEquals(app.getString(R.string.dcloud_debug_apply_permission_ing), text(screen));

			// A denied result for request code 2 shows the guide dialog. Its positive button opens
			// the app's system settings page.
			screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					new int[] { PackageManager.PERMISSION_DENIED });
			AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dcloud_debug_guide), shadowOf(guide).getMessage().toString());
			guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestDevice.waitFor(() -> false, 50);
			assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

			// Once the permission is granted and reported, the screen goes on to connect to the
			// tool.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					new int[] { PackageManager.PERMISSION_GRANTED });
			assertTrue(TestDevice.waitFor(() -> tool.links() > 0, 10000));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void pandoraEntryRunsTheBootApp() throws Exception {
		BaseInfo.sDefaultBootApp = APPID;
		// The boot app needs an index page on the device so the web screen has something to load.
		www.mkdirs();
		Files.copy(new File(SAMPLE, "index.html").toPath(), new File(www, "index.html").toPath());
		Intent namesNone = debugIntent();
		// With no appid extra, the entry screen falls back to the boot app but still passes the
		// port along.
		namesNone.removeExtra("appid");
		PandoraEntry entry = Robolectric.buildActivity(PandoraEntry.class, namesNone).setup().get();
		Intent run = shadowOf(entry).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), run.getComponent().getClassName());
		assertEquals(APPID, run.getStringExtra("appid"));
		assertEquals(tool.port(), run.getStringExtra("port"));
		assertTrue(entry.isFinishing());
		WebAppActivity shown = Robolectric.buildActivity(WebAppActivity.class, run).setup().get();
		assertTrue(shadowOf(TestDevice.findWebView(shown.getWindow().getDecorView()))
				.getLastLoadedUrl().endsWith("/apps/" + APPID + "/www/index.html"));
	}

	@Test
	public void pullServiceCopiesThenDeletesTheSourceFolder() throws Exception {
		File src = new File(app.getCacheDir(), "pull/app.apk");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), "apk".getBytes());
		File dest = new File(app.getFilesDir(), "native/app.apk");
		PullService service = Robolectric.buildService(PullService.class).create().get();
		// A successful copy writes the bytes to the destination, then deletes the whole source
		// folder and logs success to the console tag.
		service.onStartCommand(new Intent().putExtra("srcPath", src.getPath()).putExtra("destPath", dest.getPath()), 0, 1);
		assertTrue(TestDevice.waitFor(() -> !src.getParentFile().exists(), 5000));
		assertEquals("apk", new String(Files.readAllBytes(dest.toPath())));
		assertTrue(TestDevice.waitFor(() -> ShadowLog.getLogsForTag("console").stream().anyMatch(l -> l.msg.equals("nativeApp pull success")), 2000));
		// An empty source path only logs a failure and copies nothing.
		service.onStartCommand(new Intent().putExtra("srcPath", "").putExtra("destPath", dest.getPath()), 0, 2);
		assertTrue(ShadowLog.getLogsForTag("console").stream().anyMatch(l -> l.msg.equals("nativeApp pull fail notPath")));

		src.getParentFile().mkdirs();
		Files.write(src.toPath(), "apk".getBytes());
		// The destination's parent is an existing file, so the copy fails, the failure is logged
		// and the source is kept.
		service.onStartCommand(new Intent().putExtra("srcPath", src.getPath()).putExtra("destPath", new File(dest, "app.apk").getPath()), 0, 3);
		assertTrue(TestDevice.waitFor(() -> ShadowLog.getLogsForTag("console").stream().anyMatch(l -> l.msg.equals("nativeApp pull fail")), 5000));
		assertTrue("a failed copy keeps the source", src.exists());
		// A null intent is passed to check that the service handles it without throwing.
		service.onStartCommand(null, 0, 4);
	}

	static CMDModel.ContentsModel.ProjectModel project(String type) {
		CMDModel.ContentsModel.ProjectModel project = new CMDModel.ContentsModel.ProjectModel();
		project.setType(type);
		return project;
	}

	static CMDModel.ContentsModel.app app(String appid) {
		CMDModel.ContentsModel.app app = new CMDModel.ContentsModel.app();
		app.setAppID(appid);
		return app;
	}

	static CMDModel.ContentsModel.FileinfoModel file(String path, String name, boolean full) {
		CMDModel.ContentsModel.FileinfoModel file = new CMDModel.ContentsModel.FileinfoModel();
		file.setAction("writeFile");
		file.setPath(path);
		file.setName(name);
		file.setFullPackage(full);
		return file;
	}

	/**
	 * Runs FileUtil.save on the given bytes and returns the reply it reports as "code" or "code
	 * message". A refused path, for example, comes back as "102 invalid path...".
	 */
	String save(String type, String appid, CMDModel.ContentsModel.FileinfoModel file, byte[] data) {
		String[] result = new String[1];
		FileUtil.save(project(type), file, app(appid), DeviceInfo.sBaseFsRootPath, new java.io.ByteArrayInputStream(data),
				(p, f, a, code, msg) -> result[0] = code + (msg.isEmpty() ? "" : " " + msg));
		return result[0];
	}

	@Test
	public void fileUtilPathsForEachProjectType() {
		String root = DeviceInfo.sBaseFsRootPath;
		// The three web project types write under apps/<id>/www, while quickapp writes under
		// quickApps/<id>.
		for (String type : new String[] { "5+", "Wap2App", "UniApp" }) {
			assertEquals("101", save(type, "A1", file("js", type + ".js", false), "x".getBytes()));
			assertTrue(new File(root, "apps/A1/www/js/" + type + ".js").isFile());
		}
		assertEquals("101", save("quickapp", "Q1", file("src", "q.js", false), "x".getBytes()));
		assertTrue(new File(root, "quickApps/Q1/src/q.js").isFile());
		// A ".." folder, a deeper "../.." folder and an app id of ".." are each refused with 102,
		// and no file lands in the apps folder.
		assertTrue(save("5+", "A1", file("..", "out.js", false), "x".getBytes()).startsWith("102 invalid path"));
		assertTrue(save("quickapp", "Q1", file("../..", "out.js", false), "x".getBytes()).startsWith("102 invalid path"));
		assertTrue(save("5+", "..", file("", "out.js", false), "x".getBytes()).startsWith("102 invalid path"));
		assertFalse(new File(root, "apps/out.js").exists());
	}

	@Test
	public void fullPackageUnpacksIntoTheAppAndRefusesOtherIds() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// The package is built in memory with a single entry, so the test does not depend on files
		// on disk.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("pages/a.html"));
			zip.write("<p>a</p>".getBytes());
			zip.closeEntry();
		}
		// A file already in the app folder that must be gone once the package has been unpacked.
		new File(DeviceInfo.sBaseFsRootPath, "apps/P1/www/old.html").getParentFile().mkdirs();
		new File(DeviceInfo.sBaseFsRootPath, "apps/P1/www/old.html").createNewFile();
		assertEquals("101", save("UniApp", "P1", file("", "P1.zip", true), bytes.toByteArray()));
		assertEquals("<p>a</p>", new String(Files.readAllBytes(new File(DeviceInfo.sBaseFsRootPath, "apps/P1/www/pages/a.html").toPath())));
		assertFalse(new File(DeviceInfo.sBaseFsRootPath, "apps/P1/www/old.html").exists());
		// No copy of the package archive is left in the cache folder after unpacking.
		assertFalse(new File(DeviceInfo.sBaseFsRootPath, "cache/P1.zip").exists());
		// An app id that reaches outside the apps folder is refused even for a full package.
		assertTrue(save("UniApp", "../P2", file("", "P2.zip", true), bytes.toByteArray()).startsWith("102 invalid path"));
	}

	@Test
	public void emptySourcePathIsRefused() {
		String[] result = new String[1];
		// An empty source path is rejected with 102 before any download is tried.
		new NetUtil().download(project("5+"), file("", "a.js", false), app(APPID), DeviceInfo.sBaseFsRootPath,
				(p, f, a, code, msg) -> result[0] = code + " " + msg);
		assertEquals("102 sourcePath is empty", result[0]);
	}
}
