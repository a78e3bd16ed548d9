/*
 * Robolectric tests of the rules below the app center. They cover merging the stored app list with
 * the server's, sorting installed apps, parsing an app's stream JSON into pages and resources, and
 * refreshing their status. They also cover queue order and deduplication in
 * DownloadTaskListManager, FileDownloadTask result codes, appid extraction from links, scheme URIs
 * and file paths, and file size labels. Most tests call the classes directly; only the merge test
 * starts the center, through StreamAppCenterTest.startCenter.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import io.dcloud.TestDevice;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.DownloadTaskListManager;
import io.dcloud.streamdownload.FileDownloadTask;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.stubs.AppStoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StreamAppRulesTest {
	/**
	 * Stub base for the H5A0001 pages: index.html is served there and none.html is not.
	 */
	static final String PAGES = "http://stream.example/apps/H5A0001/www/";
	Application app;
	AppStoreServer server;

	@Before
	public void setUp() throws Exception {
		app = TestDevice.prepare();
		server = AppStoreServer.start();
		// Initialises the runtime's device paths before any file path is built.
		DeviceInfo.initPath(app);
		StreamAppMainActivity.bHasAppList = true;
	}

	@Test
	public void mergingServerListKeepsInstallStateAndRunCounts() throws Exception {
		// The stored list gives H5A0001 an old name and size, install state 3 and 5 runs. It adds
		// H5LOCAL, which the server does not list.
		String local = "{\"H5A0001\":{\"id\":\"H5A0001\",\"name\":\"旧名\",\"InstallState\":3,\"runtimes\":5,\"size\":1,\"sortindex\":\"a\"},"
				+ "\"H5LOCAL\":{\"id\":\"H5LOCAL\",\"name\":\"本地\",\"InstallState\":0,\"runtimes\":2,\"size\":3,\"sortindex\":\"b\"}}";
		new File(StringConst.STREAMAPP_KEY_ROOTPATH).mkdirs();
		Files.write(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "streamAppList.info").toPath(), local.getBytes("UTF-8"));
		TestDevice.bindable(DownloadService.class);
		StreamAppCenterTest.startCenter(null);
		// 3 is the stub's two apps plus H5LOCAL, which the merge keeps.
		assertTrue(TestDevice.waitFor(() -> StreamAppManager.getInstance().getAllApplicationCount() == 3, 20000));
		AppInfoNode weather = StreamAppManager.getInstance().getAppInfoByAppid("H5A0001");
		// Name and size come from the server. Install state and run count come from the stored
		// list.
		assertEquals("天气", weather.sAppName);
		assertEquals(12, weather.lApplicationSize);
		assertEquals(AppInfoNode.APPINSTALLSTATE_INSTALLED, weather.nInstallState);
		assertEquals(5, weather.lAppRunTimes);
		assertEquals(2, StreamAppManager.getInstance().getAppInfoByAppid("H5LOCAL").lAppRunTimes);
		assertEquals(0, StreamAppManager.getInstance().getAppInfoByAppid("H5A0002").nInstallState);

		// needUpdata compares sLocalVersion with sVersion: equal versions mean no update, an older
		// local 0.9 means one.
		weather.sLocalVersion = weather.sVersion;
		assertFalse(StreamAppManager.getInstance().needUpdata("H5A0001"));
		weather.sLocalVersion = "0.9";
		assertTrue("a newer version on the server", StreamAppManager.getInstance().needUpdata("H5A0001"));
		// An appid absent from the merged list is not saved or started.
		assertFalse("an app the server does not know", StreamAppManager.getInstance().saveAppInfoAndStart("H5NONE", true, true));
	}

	@Test
	public void installedListSortsAppsOutsideTheListAndClears() {
		// sortInstalldeData orders by sSortIndexes, not by arrival. b is added first, yet H5A ends
		// up at index 0.
		StreamApp_SortMap map = new StreamApp_SortMap();
		AppInfoNode b = new AppInfoNode();
		b.sSortIndexes = "b";
		AppInfoNode a = new AppInfoNode();
		a.sSortIndexes = "a";
		map.sortInstalldeData("H5B", b);
		map.sortInstalldeData("H5A", a);
		assertEquals("H5A", map.getInstalledAppID(0));
		map.clear();
		assertEquals(0, map.installedLenght());
		assertNull(map.getInstalledByAppid("H5A"));
	}

	private AppInfo parse(String json) throws Exception {
		// parseAppJson reads from the app's JSON path, so each sample is written there first. H5T
		// is used only by these samples.
		String path = AppStreamUtils.getJsonFilePath("H5T");
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), json.getBytes("UTF-8"));
		return AppStreamUtils.parseAppJson(path, "H5T");
	}

	@Test
	public void streamJsonParsingAndStatusRefresh() throws Exception {
		// The sample has a main page, a page named more whose refer list names itself, and an idle
		// block with resources but no href.
		AppInfo info = parse("{\"rooturl\":\"http://r/\",\"index\":{\"href\":\"index.html\",\"resources\":[\"a b.png\",\"../../../x.js\"]},"
				+ "\"pages\":{\"more\":{\"href\":\"more.html\",\"resources\":[\"m.js\"],\"refer\":[\"more\"],\"priority\":7}},"
				+ "\"idle\":{\"resources\":[\"i.css\"]}}");
		PageInfo main = info.getMainPageInfo();
		assertEquals("http://r/index.html", main.getUrl());
		assertTrue(main.isMainPage());
		List<String> urls = new ArrayList<String>();
		for (ResourceInfo r : main.getResourceInfos()) {
			urls.add(r.getUrl());
		}
		// The main page's own href is its first resource, and the space is percent-encoded in the
		// URL. The ../../../x.js resource leaves the app folder and is dropped.
		assertEquals(Arrays.asList("http://r/index.html", "http://r/a%20b.png"), urls);
		PageInfo more = info.getPageInfos().get(0);
		// A listed page gets normal priority and keeps its own 7 as refer priority. The idle block
		// becomes the second page, at the highest priority.
		assertEquals(AppStreamUtils.PRIORITY_NORMAL, more.getPriority());
		assertEquals(7, more.getReferPriority());
		assertEquals(more, more.getReferPages().get(0));
		assertEquals(AppStreamUtils.PRIORITY_MAX, info.getPageInfos().get(1).getPriority());
		// On disk the name keeps its plain space, under the app's www folder.
		assertEquals(AppidUtils.getWWWFilePathByAppid("H5T") + "/a b.png", main.getResourceInfos().get(1).getFilePath());

		assertNull("an index without href is refused", parse("{\"rooturl\":\"http://r/\",\"index\":{\"resources\":[\"a.js\"]}}"));
		AppInfo noHref = parse("{\"rooturl\":\"http://r/\",\"index\":{\"href\":\"index.html\"},"
				+ "\"pages\":{\"none\":{\"resources\":[\"n.js\"]},\"more\":{\"href\":\"more.html\"}}}");
		assertEquals("a page without href is left out", 1, noHref.getPageInfos().size());
		assertNull("a page outside the app folder is refused",
				parse("{\"rooturl\":\"http://r/\",\"index\":{\"href\":\"../../outside.html\"}}"));

		// Creating each main-page resource file lets refreshStatus(true) count the main page as
		// done. The app stays unfinished while other pages lack their files.
		for (ResourceInfo r : main.getResourceInfos()) {
			new File(r.getFilePath()).getParentFile().mkdirs();
			new File(r.getFilePath()).createNewFile();
		}
		info.refreshStatus(true);
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, main.getStatus());
		assertEquals(AppInfo.INFO_STATUS_UNFINISHED, info.getStatus());
		// Finishing more's second resource with status 2 fails that page, and the failed page
		// makes the app finish with an error. refreshStatus(false) answers true for both.
		more.getResourceInfos().get(1).onDownloadFinish(2);
		assertTrue(more.refreshStatus(false));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, more.getStatus());
		assertTrue(info.refreshStatus(false));
		assertEquals(AppInfo.INFO_STATUS_FINISHED_ERROR, info.getStatus());
	}

	@Test
	public void tasksRunByPriorityAndOneUrlDownloadsOnce() {
		BaseInfo.setLoadingLaunchePage(true);
		List<DownloadTaskListManager.DownloadTaskInfo> tasks = new ArrayList<DownloadTaskListManager.DownloadTaskInfo>();
		int[] priorities = { 5, 1, 3, 2, 4 };
		for (int p : priorities) {
			tasks.add(new DownloadTaskListManager.DownloadTaskInfo(PAGES + "index.html?p=" + p,
					StringConst.STREAMAPP_KEY_ROOTPATH + "order/" + p, p, "", null));
		}
		// The same p=1 URL again, with another path and priority 9. It must not cause a second
		// download.
		tasks.add(new DownloadTaskListManager.DownloadTaskInfo(PAGES + "index.html?p=1",
				StringConst.STREAMAPP_KEY_ROOTPATH + "order/dup", 9, "", null));
		int before = server.requests.size();
		DownloadTaskListManager.getInstance().scheduleTasks(app, tasks);
		BaseInfo.setLoadingLaunchePage(false);
		assertTrue(TestDevice.waitFor(() -> server.requests.size() - before >= 5, 10000));
		List<String> seen = new ArrayList<String>(server.requests);
		HashSet<String> firstThree = new HashSet<String>();
		for (String r : seen.subList(before, before + 3)) {
			firstThree.add(r.substring(r.indexOf("p=") + 2));
		}
		// the second task for p=1 gives it priority 9, so 2, 3 and 4 go first
		assertEquals(new HashSet<String>(Arrays.asList("2", "3", "4")), firstThree);
		// A further 300 ms gives a duplicate request time to appear before exactly five are
		// required.
		TestDevice.waitFor(() -> false, 300);
		assertEquals(5, server.requests.size() - before);
	}

	/**
	 * Calling run() on this thread makes the download synchronous. The callback stores status and
	 * error code.
	 */
	private int[] download(String url, String path) {
		int[] result = new int[2];
		new FileDownloadTask(app, url, path, 0, "", (u, f, flag, status, code) -> {
			result[0] = status;
			result[1] = code;
		}).run();
		return result;
	}

	@Test
	public void downloadCodes() throws Exception {
		String path = StringConst.STREAMAPP_KEY_ROOTPATH + "codes/index.html";
		// A new file gives [1, 0], and the same path again gives [1, 1]. A missing page gives [3,
		// 5]. Free space cut to 1 of 100 blocks gives [2, 9], and removed storage gives [2, 4].
		assertEquals("[1, 0]", Arrays.toString(download(PAGES + "index.html", path)));
		assertEquals("existing file", "[1, 1]", Arrays.toString(download(PAGES + "index.html", path)));
		assertEquals("404", "[3, 5]", Arrays.toString(download(PAGES + "none.html", path + ".none")));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		assertEquals("low storage", "[2, 9]", Arrays.toString(download(PAGES + "index.html", path + ".low")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("no storage", "[2, 4]", Arrays.toString(download(PAGES + "index.html", path + ".none")));
	}

	@Test
	public void appidFromUrlsAndSchemeUris() {
		// getAppidFromString takes the segment after /s/, with or without path after it. It
		// returns null without that marker.
		assertEquals("ABC", StreamAppUtil.getAppidFromString("/s/ABC/index.html?x=1"));
		assertEquals("ABC", StreamAppUtil.getAppidFromString("http://h/s/ABC"));
		Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/ABC/page?a=1"));
		assertEquals("ABC", StreamAppUtil.getAppidFromScheme(scheme));
		assertEquals("streamapp://open/a=1", scheme.getDataString());
		assertNull(StreamAppUtil.getAppidFromString("/app/list.html"));
		Intent queryOnly = new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/page?next=s/ABC"));
		assertNull(StreamAppUtil.getAppidFromScheme(queryOnly));
		// From a url extra, an appid is taken only for the link host used here. The path after the
		// appid then becomes the data and the extra is removed. Without /s/, the result is null
		// and the extra is kept. On another host the result is null too.
		Intent noMarker = new Intent().putExtra("url", "http://m3w.cn/app/page.html");
		assertNull(StreamAppUtil.getAppidString(noMarker));
		assertEquals("http://m3w.cn/app/page.html", noMarker.getStringExtra("url"));
		Intent plain = new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/XYZ/"));
		assertEquals("XYZ", StreamAppUtil.getAppidFromScheme(plain));
		Intent link = new Intent().putExtra("url", "http://m3w.cn/s/ABC/page.html?x=1");
		assertEquals("ABC", StreamAppUtil.getAppidString(link));
		assertEquals("page.html?x=1", link.getDataString());
		assertNull(link.getStringExtra("url"));
		assertNull(StreamAppUtil.getAppidString(new Intent().putExtra("url", "http://other.example/s/ABC")));
		// getAppidByFilepath needs the apps/<id>/www shape. getFilePathByUrl maps the part after
		// /www/ into the app's www folder and drops the query.
		assertEquals("ABC", AppidUtils.getAppidByFilepath("/data/apps/ABC/www/a.html"));
		assertNull(AppidUtils.getAppidByFilepath("/data/ABC/a.html"));
		assertEquals(AppidUtils.getWWWFilePathByAppid("ABC") + "/js/a.js", AppidUtils.getFilePathByUrl("http://h/www/js/a.js?v=2", "ABC"));
	}

	@Test
	public void convertFileSize() {
		// Units step by 1024 from B through KB and MB to GB, mostly with one decimal. 150 MB plus
		// 400 KB prints as "150 MB", while exactly 100 MB prints "100.0 MB".
		assertEquals("500 B", StreamApp_ListItemAdapter.convertFileSize(500));
		assertEquals("2.0 KB", StreamApp_ListItemAdapter.convertFileSize(2048));
		assertEquals("150 MB", StreamApp_ListItemAdapter.convertFileSize(150L * 1024 * 1024 + 400 * 1024));
		assertEquals("100.0 MB", StreamApp_ListItemAdapter.convertFileSize(100L * 1024 * 1024));
		assertEquals("1.5 GB", StreamApp_ListItemAdapter.convertFileSize(1536L * 1024 * 1024));
	}
}
