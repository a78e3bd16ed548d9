/*
 * Runs the stream-app download service end to end against a local AppStoreServer. setUp prepares
 * the device, starts the server, binds DownloadService for its IDownloadService interface, and
 * registers a receiver that stores every broadcast on the contract action in finished. Each test
 * starts work through the service or StreamAppDownloadManager, then waits with finishedWith or
 * TestDevice.waitFor for the matching broadcast, file or server request. The FinishedDownloads
 * shadow makes each DownloadManager query report a single file with a status the test chooses.
 * tearDown restores that status and the other static settings the tests change.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;

import io.dcloud.TestDevice;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;
import io.dcloud.stubs.AppStoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceTest.FinishedDownloads.class)
public class DownloadServiceTest {
	static final String WEATHER = "H5A0001";
	static final String NOTES = "H5A0002";
	/**
	 * The root URL expected from getAppRootUrl for WEATHER.
	 */
	static final String PAGES = "http://stream.example/apps/" + WEATHER + "/www/";

	/** The system download manager, whose downloads all end in the Download folder with the status given. */
	@Implements(DownloadManager.class)
	public static class FinishedDownloads extends ShadowDownloadManager {
		/**
		 * Static so a test can switch it between failure and success; tearDown resets it so a
		 * failed status does not carry over into the next test.
		 */
		static int status = DownloadManager.STATUS_SUCCESSFUL;

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// The query argument is ignored: there is one row, with the same file name and the
			// current status.
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS });
			cursor.addRow(new Object[] { "/sdcard/Download/center-2.0.apk", status });
			return cursor;
		}
	}

	Application app;
	AppStoreServer server;
	IDownloadService service;
	/**
	 * Broadcasts may be added while finishedWith reads the list; the list is synchronized and
	 * finishedWith also locks it while it iterates.
	 */
	final List<Intent> finished = Collections.synchronizedList(new ArrayList<Intent>());

	@Before
	public void setUp() throws Exception {
		app = TestDevice.prepare();
		server = AppStoreServer.start();
		DeviceInfo.initPath(app);
		// Statistics are switched on here; statisticsAreSentSavedOrSentToSpare switches them off
		// to show that nothing is then sent.
		BaseInfo.sStreamAppStatistic = true;
		StreamAppMainActivity.bHasAppList = true;
		// The binder from onBind is wrapped by Stub.asInterface, so calls go to the service object
		// within the process.
		service = IDownloadService.Stub.asInterface(TestDevice.bindable(DownloadService.class).onBind(new Intent()));
		// The action is the package name followed by CONTRACT_BROADCAST_ACTION, the one the
		// service broadcasts on.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION));
	}

	@After
	public void tearDown() {
		BaseInfo.setLoadingLaunchePage(false);
		NetTool.TIMEOUT = 10 * 1000;
		FinishedDownloads.status = DownloadManager.STATUS_SUCCESSFUL;
	}

	/**
	 * A null flag matches any flag. The whole list is scanned and the last match is kept; the
	 * result is null if nothing matches within 20 s. For example, finishedWith("mine",
	 * CONTRACT_TYPE_SINGLE_FILE) waits for the single-file broadcast tagged "mine".
	 */
	Intent finishedWith(String flag, int type) {
		// A one-element array lets the lambda set the result, since a lambda can only capture
		// effectively final locals.
		Intent[] found = new Intent[1];
		TestDevice.waitFor(() -> {
			synchronized (finished) {
				for (Intent i : finished) {
					if ((flag == null || flag.equals(i.getStringExtra("flag"))) && type == i.getIntExtra("type", -1)) {
						found[0] = i;
					}
				}
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void platformUpdateDialogDownloadsAndInstalls() {
		StreamAppMainActivity center = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
		assertTrue(TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本：下载更快", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the work that the click posted to the main thread before the request count is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DownloadManager dm = (DownloadManager) center.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, ((ShadowDownloadManager) shadowOf(dm)).getRequestCount());
		FinishedDownloads.status = DownloadManager.STATUS_FAILED;
		// The completion broadcast carries the id of the task the updater is currently tracking,
		// so the updater treats it as its own download.
		center.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
				io.dcloud.appstream.StreamApp_Updataer.updataHandle.currentDownTaskID));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Drains every started activity; none may be an APK install.
		for (Intent next; (next = shadowOf(center).getNextStartedActivity()) != null;) {
			assertFalse("a failed download is not installed", "application/vnd.android.package-archive".equals(next.getType()));
		}
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		FinishedDownloads.status = DownloadManager.STATUS_SUCCESSFUL;
		center.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
				io.dcloud.appstream.StreamApp_Updataer.updataHandle.currentDownTaskID));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent install = null;
		// Keeps the last install intent among all started activities.
		for (Intent next; (next = shadowOf(center).getNextStartedActivity()) != null;) {
			install = "application/vnd.android.package-archive".equals(next.getType()) ? next : install;
		}
		assertNotNull("the install screen starts", install);
		assertEquals("/sdcard/Download/center-2.0.apk", install.getData().getPath());
	}

	@Test
	public void cancelledUpdateVersionIsNotOfferedAgain() throws Exception {
		org.robolectric.android.controller.ActivityController<StreamAppMainActivity> first =
				Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		assertTrue(TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(read(StringConst.STREAMAPP_KEY_ROOTPATH + "StreamappUpdata.info").contains("\"lastCancleVer\":\"2.0\""));
		// Clears the recorded dialog so the final null check sees only dialogs shown after this
		// point.
		ShadowAlertDialog.reset();
		first.pause().stop().destroy();
		// Counts the requests made so far, so the wait below looks only at newer ones.
		int answers = server.requests.size();
		Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		assertTrue(TestDevice.waitFor(() -> server.requests.stream().skip(answers)
				.anyMatch(r -> r.contains("/check/update")), 20000));
		// A condition that is never true makes waitFor a plain 500 ms pause, giving the second
		// check time to show a dialog.
		TestDevice.waitFor(() -> false, 500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void statisticsAreSentSavedOrSentToSpare() throws Exception {
		AppStatus.setAppStatus(WEATHER, 2);
		TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7).point(0);
		service.commitPointData0(WEATHER, 2, 1, "");
		assertTrue(TestDevice.waitFor(() -> server.statistics.stream().anyMatch(s -> s.contains("appid=" + WEATHER) && s.contains("s=2")), 10000));

		server.missingApps.add(NOTES);
		AppStatus.setAppStatus(NOTES, 2);
		TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7).point(0);
		service.commitPointData0(NOTES, 2, 1, "");
		assertTrue(TestDevice.waitFor(() -> TestUtil.PointTime.getData(app, NOTES, "point_data") != null, 10000));

		NetTool.TIMEOUT = 300;
		server.collectDelayMs = 2000;
		service.commitActivateData(WEATHER, "1.0");
		assertTrue(TestDevice.waitFor(() -> server.statistics.stream().anyMatch(s -> s.startsWith("backup.") && s.contains("s=8")), 10000));

		BaseInfo.sStreamAppStatistic = false;
		int before = server.statistics.size();
		service.commitActivateData(NOTES, "1.0");
		TestDevice.waitFor(() -> false, 300);
		assertEquals(before, server.statistics.size());
	}

	@Test
	public void downloadAppByIdReportsHomeThenFullOrTheError() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		server.missingFiles.add("/apps/" + WEATHER + "/www/css/app.css");
		for (int tries = 1; tries <= 2; tries++) {
			StreamAppDownloadManager.getInstance().downloadAppByID(WEATHER, activity,
					(appid, code, type, msg) -> calls.add(appid + " " + type + " " + (code != 0)));
			// A copy that the lambda can capture, since tries changes.
			int expected = tries;
			assertTrue("try " + tries + " is reported", TestDevice.waitFor(() -> calls.size() == 2 * expected, 20000));
			// Try n fills entries 2n-2 and 2n-1: try 1 uses 0 and 1, try 2 uses 2 and 3.
			assertEquals(WEATHER + " " + StreamAppDownloadManager.TYPE_HOME + " true", calls.get(2 * tries - 2));
			assertEquals(WEATHER + " " + StreamAppDownloadManager.TYPE_FULL + " true", calls.get(2 * tries - 1));
		}

		server.missingFiles.clear();
		calls.clear();
		StreamAppDownloadManager.getInstance().downloadAppByID(WEATHER, activity,
				(appid, code, type, msg) -> calls.add(appid + " " + code + " " + type + " " + msg));
		assertTrue(TestDevice.waitFor(() -> calls.size() >= 2, 20000));
		String root = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + WEATHER + "/";
		assertEquals(WEATHER + " 0 " + StreamAppDownloadManager.TYPE_HOME + " " + root, calls.get(0));
		assertEquals(WEATHER + " 0 " + StreamAppDownloadManager.TYPE_FULL + " " + root, calls.get(1));
		assertTrue(new File(root + "www/detail.html").isFile());

		calls.clear();
		server.missingApps.add(NOTES);
		StreamAppDownloadManager.getInstance().downloadAppByID(NOTES, activity,
				(appid, code, type, msg) -> calls.add(appid + " " + type + " " + msg));
		assertTrue(TestDevice.waitFor(() -> calls.size() == 1, 20000));
		assertEquals(NOTES + " " + StreamAppDownloadManager.TYPE_HOME + " 配置文件下载失败！", calls.get(0));
		StreamAppDownloadManager.getInstance().unregManager();
	}

	@Test
	public void simpleFileAndWgtTasks() throws Exception {
		String list = StringConst.STREAMAPP_KEY_ROOTPATH + "list.json";
		service.addSimpleFileTask("http://apps-host.example/apps/list", 0, list, "mine");
		Intent done = finishedWith("mine", AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE);
		assertEquals(1, done.getIntExtra("status", 0));
		assertTrue(read(list).contains(WEATHER));
		service.addSimpleFileTask("http://apps-host.example/apps/list", DownloadTaskListManager.MAX_TASK_PRIORITY, list + ".last", "last");
		assertEquals("the lowest priority still runs", 1, finishedWith("last", AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE).getIntExtra("status", 0));
		service.addSimpleFileTask("not a url", 0, list, "bad");
		assertEquals(2, finishedWith("bad", AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE).getIntExtra("status", 0));

		service.addWgtFileTask(NOTES, "http://apps-host.example/resource/wgt?appid=" + NOTES, 0, "StreamAppUpdata");
		Intent wgt = finishedWith("StreamAppUpdata", AppStreamUtils.CONTRACT_TYPE_ZIP_FILE);
		assertEquals(1, wgt.getIntExtra("status", 0));
		String appDir = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + NOTES;
		assertTrue(read(appDir + "/www/main.html").contains("记事本"));
		assertTrue(new File(appDir + "/flag_complete.flag").exists());
		int before = server.requests.size();
		// Clears earlier broadcasts so only the one for "again" can match.
		finished.clear();
		service.addWgtFileTask(NOTES, "http://apps-host.example/resource/wgt?appid=" + NOTES, 0, "again");
		assertEquals(1, finishedWith("again", AppStreamUtils.CONTRACT_TYPE_ZIP_FILE).getIntExtra("status", 0));
		assertEquals(before, server.requests.size());
	}

	@Test
	public void currentPageRemovedTasksAndResume() throws Exception {
		service.scheduleAppTask(WEATHER);
		assertEquals(1, finishedWith("appstream", AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE).getIntExtra("status", 0));
		assertEquals(PAGES, service.getAppRootUrl(WEATHER));
		finished.clear();
		service.setCurrentPage(PAGES + "index.html");
		assertEquals(PAGES + "index.html", finishedWith("appstream", AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE).getStringExtra("url"));

		// While the launch page is loading, a resume followed by a remove must not fetch
		// detail.html.
		BaseInfo.setLoadingLaunchePage(true);
		service.resumeDownload(WEATHER);
		service.removeAppTask(WEATHER);
		BaseInfo.setLoadingLaunchePage(false);
		TestDevice.waitFor(() -> false, 500);
		assertTrue(server.requests.stream().noneMatch(r -> r.contains("detail.html")));

		// With loading cleared, a resume fetches the rest of the app, detail.html among it, and
		// reports the whole app finished.
		service.resumeDownload(WEATHER);
		assertEquals(1, finishedWith(null, AppStreamUtils.CONTRACT_TYPE_STREAM_APP).getIntExtra("status", 0));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/www/detail.html")));
	}

	@Test
	public void partlyDownloadedFileResumesWithRange() throws Exception {
		byte[] whole = Files.readAllBytes(new File(AppStoreServer.ROOT, "apps/" + WEATHER + "/www/index.html").toPath());
		String path = StringConst.STREAMAPP_KEY_ROOTPATH + "resume/index.html";
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path + ".download").toPath(), java.util.Arrays.copyOf(whole, 100));
		StreamDao dao = StreamDao.getInstance(app);
		dao.openDateBase();
		StreamDownloadModel model = new StreamDownloadModel();
		model.setUrl(path + ".download");
		model.setLength(whole.length);
		model.setCompleteSize(100);
		dao.insert(model);
		dao.closeDatabase();
		service.addSimpleFileTask(PAGES + "index.html", 0, path, "resume");
		assertEquals(1, finishedWith("resume", AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE).getIntExtra("status", 0));
		assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("Range: bytes=100-" + whole.length)));
		assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(path + ".download").exists());

		byte[] icon = Files.readAllBytes(new File(AppStoreServer.ROOT, "apps/" + WEATHER + "/icon.png").toPath());
		String iconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "resume/icon.png";
		Files.write(new File(iconPath + ".download").toPath(), java.util.Arrays.copyOf(icon, 100));
		dao.openDateBase();
		// The model is reused, so the icon row also claims 100 bytes done.
		model.setUrl(iconPath + ".download");
		model.setLength(icon.length);
		dao.insert(model);
		dao.closeDatabase();
		// This URL's server ignores the Range header, yet the saved icon must still be the whole
		// file.
		service.addSimpleFileTask("http://apps-host.example/resource/icon?appid=" + WEATHER, 0, iconPath, "whole");
		assertEquals(1, finishedWith("whole", AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE).getIntExtra("status", 0));
		assertArrayEquals("a server that ignores the range sends the file anew", icon, Files.readAllBytes(new File(iconPath).toPath()));
	}

	@Test
	public void brokenIndexZipFallsBackToSingleFiles() throws Exception {
		String zip = AppStreamUtils.getIndexZipFilePath(NOTES);
		new File(zip).getParentFile().mkdirs();
		Files.write(new File(zip).toPath(), "not a zip".getBytes());
		service.scheduleAppTask(NOTES);
		Intent home = finishedWith("appstream", AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE);
		assertNotNull("the launch page is reported", home);
		assertEquals(1, home.getIntExtra("status", 0));
	}
}
