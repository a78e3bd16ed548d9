/*
 * Robolectric tests that drive the stream app center end to end against the AppStoreServer stub.
 * They cover listing apps, streaming or package-downloading them, starting them through
 * WebAppActivity, failure dialogs, startup statistics, the shortcut, share and remove buttons,
 * scheme links and QR scans. Each test starts the center through startCenter, which ends the
 * previous one. The activities the center launched are read back from Robolectric's
 * started-activity list through nextStarted. The download service is bound with its real binder,
 * so downloads run against the stub.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.TestDevice;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.layout.StreamApp_ScanView;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.DownloadTaskListManager;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stubs.AppStoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives bitmaps real pixels, which the QR test needs to draw a code and
 * decode it back. GalleryMedia replaces the gallery lookup in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StreamAppCenterTest.GalleryMedia.class)
public class StreamAppCenterTest {
	/** The gallery hands back the real picture of a file URI. */
	@Implements(MediaStore.Images.Media.class)
	public static class GalleryMedia {
		/**
		 * Decodes whatever the content resolver opens for the URI, so a file URI from image()
		 * yields the picture that was written.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws java.io.IOException {
			return BitmapFactory.decodeStream(resolver.openInputStream(uri));
		}
	}

	/**
	 * Appid of the app listed as 天气. Tests put it in the stub's missingApps and match it in
	 * request URLs.
	 */
	static final String WEATHER = "H5A0001";
	static final String NOTES = "H5A0002";
	AppStoreServer server;

	@Before
	public void setUp() throws Exception {
		// The device is prepared before the server and service start. Its mobile network means app
		// downloads stream rather than come as a package.
		TestDevice.prepare();
		server = AppStoreServer.start();
		// Lets bindService hand the center the real service binder, so downloads go through
		// DownloadService.
		TestDevice.bindable(DownloadService.class);
		// These statics outlive a single test, so each test resets them. A scheme start turns
		// bHasAppList off.
		StreamAppMainActivity.bHasAppList = true;
		StreamAppManager.mCurrentStartAppid = null;
		current = null;
	}

	/** Downloads a test leaves running would answer into the next one, so they end first. */
	@After
	public void tearDown() {
		// The queue is private, so it is read by reflection. The wait's result is ignored: a
		// download still running after 10 s doesn't fail the test, the wait just ends.
		List<?> downloading = ReflectionHelpers.getField(DownloadTaskListManager.getInstance(), "mDownloadingTasks");
		TestDevice.waitFor(downloading::isEmpty, 10000);
	}

	static ActivityController<StreamAppMainActivity> current;

	/** Starts the center, after the one that ran before it is gone. */
	static StreamAppMainActivity startCenter(Intent intent) {
		// A center already destroyed is left alone. Otherwise it goes through pause, stop and
		// destroy in lifecycle order.
		if (current != null && !current.get().isDestroyed()) {
			current.pause().stop().destroy();
		}
		// setup runs create, start and resume and makes the window visible, so the views are laid
		// out before callers look at them.
		current = Robolectric.buildActivity(StreamAppMainActivity.class, intent).setup();
		return current.get();
	}

	static StreamAppMainActivity startListed() {
		StreamAppMainActivity center = startCenter(null);
		ListView list = center.mApplicationList;
		// The adapter must hold the stub's two apps. When the list is on screen, both rows must
		// also exist as child views, which row() searches.
		assertTrue(TestDevice.waitFor(() -> list.getAdapter().getCount() == 2
				&& (list.getVisibility() != View.VISIBLE || list.getChildCount() == 2), 20000));
		return center;
	}

	/** The next WebAppActivity intent the center starts, the splash one or the app one. */
	static Intent nextWebApp(Activity from, boolean splash, long timeoutMs) {
		// Splash and app starts both go to WebAppActivity and differ only by has_stream_splash. An
		// intent without that extra counts as the app start.
		return nextStarted(from, next -> next.getComponent() != null
				&& WebAppActivity.class.getName().equals(next.getComponent().getClassName())
				&& next.getBooleanExtra("has_stream_splash", false) == splash, timeoutMs);
	}

	/**
	 * Takes started activities oldest first, from the one list that Robolectric keeps for all
	 * activities, and leaves those after the wanted one for the next call.
	 */
	static Intent nextStarted(Activity from, java.util.function.Predicate<Intent> wanted, long timeoutMs) {
		Intent[] found = new Intent[1];
		// Robolectric records starts through the activity's private Instrumentation, so the list
		// is reached by reflection on it and on its shadow.
		Instrumentation instrumentation = ReflectionHelpers.getField(from, "mInstrumentation");
		List<Intent> started = ReflectionHelpers.getField(shadowOf(instrumentation), "startedActivities");
		TestDevice.waitFor(() -> {
			// Each intent removed before the wanted one is dropped for good. The loop stops as
			// soon as one matches.
			while (found[0] == null && !started.isEmpty()) {
				Intent next = started.remove(0);
				if (wanted.test(next)) {
					found[0] = next;
				}
			}
			return found[0] != null;
		}, timeoutMs);
		return found[0];
	}

	static String loadedPage(Intent webApp) {
		WebAppActivity app = Robolectric.buildActivity(WebAppActivity.class, webApp).setup().get();
		WebView web = TestDevice.findWebView(app.getWindow().getDecorView());
		String url = shadowOf(web).getLastLoadedUrl();
		// Robolectric's WebView records the URL but loads nothing, so the page-finished callback
		// is fired by hand. The app then carries on as after a real load.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return url;
	}

	static View row(StreamAppMainActivity center, String name) {
		ListView list = center.mApplicationList;
		// Only rows laid out as child views are searched, so an app outside them gives null.
		// Callers that click on the result then fail with a NullPointerException.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(RInformation.STREAMAPP_LIST_ITEM_APPTITLE);
			if (name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the app from the full list and waits until the center starts it. */
	static Intent openFromList(StreamAppMainActivity center, String name) {
		row(center, name).findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART).performClick();
		// 30 s leaves room for the stub download. A timeout gives null, and the caller's
		// assertions fail.
		return nextWebApp(center, false, 30000);
	}

	/** Taps the app in the full list and runs its splash; true once the failure dialog shows. */
	static boolean tapShowsFailureDialog(StreamAppMainActivity center, String name) {
		row(center, name).findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART).performClick();
		// The splash activity is built from the splash intent so the start proceeds. The failure
		// dialog is then awaited on the center for up to 20 s.
		Robolectric.buildActivity(WebAppActivity.class, nextWebApp(center, true, 5000)).setup();
		return TestDevice.waitFor(() -> center.mErrorAlert != null && center.mErrorAlert.isShowing(), 20000);
	}

	@Test
	public void appListJob() throws Exception {
		StreamAppMainActivity center = startCenter(null);
		// Advancing the main looper clock by 300 ms runs the delayed work posted at start before
		// the spinner popup is checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertNotNull("the spinner waits for the list", shadowOf(center.getApplication()).getLatestPopupWindow());
		assertTrue(TestDevice.waitFor(() -> center.mApplicationList.getChildCount() == 2, 20000));
		View weather = row(center, "天气");
		assertEquals("查看城市天气", ((TextView) weather.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY)).getText().toString());
		assertEquals("12.0 KB", ((TextView) weather.findViewById(RInformation.STREAMAPP_LIST_ITEM_SIZE)).getText().toString());
		// The fetched list is also written to streamAppList.info under the stream root, as UTF-8
		// text holding both appids.
		String saved = new String(Files.readAllBytes(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "streamAppList.info").toPath()), "UTF-8");
		assertTrue(saved.contains(WEATHER) && saved.contains(NOTES));
		// Icons load after the rows, so the drawable is awaited. The request log then shows it
		// came from the stub's icon resource for this appid.
		assertTrue(TestDevice.waitFor(() -> ((android.widget.ImageView) weather.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPICON)).getDrawable() != null, 10000));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/resource/icon?appid=" + WEATHER)));
	}

	@Test
	public void openFromFullListStreamsTheAppThenStartsIt() {
		// prepare set a mobile network, so this is the streaming path.
		// indexZipAndWgtPackageDownloads covers WiFi.
		StreamAppMainActivity center = startListed();
		Intent app = openFromList(center, "天气");
		assertNotNull(app);
		assertEquals(WEATHER, app.getStringExtra("appid"));
		String page = loadedPage(app);
		assertTrue(page, page.endsWith("/apps/" + WEATHER + "/www/index.html"));
		assertTrue(new File(page.substring("file://".length())).isFile());
		assertTrue(TestDevice.waitFor(() -> StreamAppManager.getInstance().getInstalledCount() == 1, 5000));
	}

	@Test
	public void indexZipAndWgtPackageDownloads() {
		StreamAppMainActivity center = startListed();
		Intent notes = openFromList(center, "记事本");
		// On the mobile network the notes app opens at main.html, and the stub saw a request for
		// its index.zip resource.
		assertTrue(loadedPage(notes).endsWith("/apps/" + NOTES + "/www/main.html"));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/resource/index.zip?appid=" + NOTES)));

		// getDownloadType returns the package type on WiFi when the size is above 0. The weather
		// app's size is known, so it comes as one .wgt.
		TestDevice.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
		Intent weather = openFromList(center, "天气");
		assertTrue(loadedPage(weather).endsWith("/apps/" + WEATHER + "/www/index.html"));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/resource/wgt?appid=" + WEATHER)));
		// The package path leaves flag_complete.flag in the app's folder.
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + WEATHER + "/flag_complete.flag").exists());
	}

	@Test
	public void installedAppStartsAtOnceFromRecentTab() {
		StreamAppMainActivity center = startListed();
		// Opening once installs the app. The second startListed ends the first center and builds a
		// new one, whose recent list shows that app.
		openFromList(center, "天气");
		StreamAppMainActivity again = startListed();
		ListView recent = again.findViewById(RInformation.STREAMAPP_SWIPE_LIST_ID);
		assertTrue(TestDevice.waitFor(() -> recent.getChildCount() == 1, 5000));
		int before = server.requests.size();
		recent.getChildAt(0).findViewById(RInformation.STREAMAPP_SWIPE_ITME_CLICK).performClick();
		Intent app = nextWebApp(again, false, 2000);
		assertEquals(WEATHER, app.getStringExtra("appid"));
		// Only requests after the tap are checked: none asked for a stream resource.
		assertTrue(server.requests.stream().skip(before).noneMatch(r -> r.contains("resource/stream")));
	}

	@Test
	public void failedDownloadShowsRetryDialog() {
		StreamAppMainActivity center = startListed();
		// While the appid is in missingApps, the stub fails its downloads and the center shows
		// mErrorAlert.
		server.missingApps.add(WEATHER);
		assertTrue(tapShowsFailureDialog(center, "天气"));
		AlertDialog dialog = center.mErrorAlert;
		// Cleared before retry is pressed, so the retried download succeeds and the app starts.
		server.missingApps.clear();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNotNull("retry downloads the app", nextWebApp(center, false, 20000));

		server.missingApps.add(NOTES);
		assertTrue(tapShowsFailureDialog(center, "记事本"));
		AlertDialog cancel = center.mErrorAlert;
		// The negative button cancels. The dialog closes and the center drops its reference,
		// leaving mErrorAlert null.
		cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(cancel.isShowing());
		assertNull(center.mErrorAlert);
	}

	@Test
	public void failedPackageDownloadShowsRetryDialog() {
		StreamAppMainActivity center = startListed();
		// WiFi sends the failing download down the .wgt package path, which must raise the same
		// dialog.
		TestDevice.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
		server.missingApps.add(WEATHER);
		assertTrue(tapShowsFailureDialog(center, "天气"));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/resource/wgt?appid=" + WEATHER)));
	}

	@Test
	public void failedShortcutStartShowsRetryDialog() {
		// Set before the center starts, because a start by appid, as from a shortcut, begins
		// without any tap.
		server.missingApps.add(NOTES);
		StreamAppMainActivity center = startCenter(new Intent().putExtra("appid", NOTES));
		Robolectric.buildActivity(WebAppActivity.class, nextWebApp(center, true, 5000)).setup();
		assertTrue(TestDevice.waitFor(() -> center.mErrorAlert != null && center.mErrorAlert.isShowing(), 20000));
	}

	@Test
	public void reportOfANewStartCarriesOnlyItsOwnErrors() {
		StreamAppMainActivity center = startListed();
		server.missingApps.add(NOTES);
		assertTrue(tapShowsFailureDialog(center, "记事本"));
		center.mErrorAlert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The failed notes start is reported to the startup collector with et=1.
		assertTrue(TestDevice.waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("/collect/startup?appid=" + NOTES) && r.contains("&et=1")), 5000));

		// A single missing file fails the weather start in another way. Its report, the statistic
		// with s=4, must carry et=3 and none of the notes start's et=1.
		server.missingFiles.add("/apps/" + WEATHER + "/www/css/app.css");
		row(center, "天气").findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART).performClick();
		Robolectric.buildActivity(WebAppActivity.class, nextWebApp(center, true, 5000)).setup();
		String[] report = new String[1];
		// The assignment inside the lambda keeps the matching report for the messages of the
		// asserts below.
		assertTrue(TestDevice.waitFor(() -> (report[0] = server.statistics.stream()
				.filter(s -> s.contains("appid=" + WEATHER) && s.contains("s=4")).findFirst().orElse(null)) != null, 20000));
		assertTrue(report[0], report[0].contains("&et=3"));
		assertFalse(report[0], report[0].contains("&et=1"));
	}

	@Test
	public void startWithAppidOfInstalledAppStartsItAndFinishes() {
		StreamAppMainActivity center = startListed();
		openFromList(center, "天气");
		// An installed app started by appid skips the list. The center finishes and the app intent
		// is already queued, hence the 1 s wait.
		StreamAppMainActivity shortcut = startCenter(new Intent().putExtra("appid", WEATHER));
		assertTrue(shortcut.isFinishing());
		assertEquals(WEATHER, nextWebApp(shortcut, false, 1000).getStringExtra("appid"));
	}

	@Test
	public void startWithSchemeUriShowsSplashDownloadsThenStarts() {
		StreamAppMainActivity center = startCenter(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/" + NOTES + "?page=1")));
		assertFalse(StreamAppMainActivity.bHasAppList);
		Intent splash = nextWebApp(center, true, 5000);
		assertEquals(NOTES, splash.getStringExtra("appid"));
		// The app intent comes only after the notes app has downloaded, hence the 30 s wait.
		Intent app = nextWebApp(center, false, 30000);
		assertEquals(NOTES, app.getStringExtra("appid"));
		assertTrue(TestDevice.waitFor(center::isFinishing, 2000));

		// A browsable http link carrying /s/<appid> and __streamapp resolves, through the
		// manifest's filters, to the center itself.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/s/" + NOTES + "?__f=d1&__streamapp"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(StreamAppMainActivity.class.getName(), link.resolveActivity(center.getPackageManager()).getClassName());
	}

	@Test
	public void recentRowButtonsMakeShortcutShareAndRemove() throws Exception {
		StreamAppMainActivity center = startListed();
		openFromList(center, "天气");
		StreamAppMainActivity again = startListed();
		ListView recent = again.findViewById(RInformation.STREAMAPP_SWIPE_LIST_ID);
		assertTrue(TestDevice.waitFor(() -> recent.getChildCount() == 1, 5000));
		View row = recent.getChildAt(0);

		// The repair button broadcasts the launcher's INSTALL_SHORTCUT with the app's name and a
		// start intent carrying its appid.
		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REPAIR).performClick();
		Intent shortcut = shadowOf(again.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals("天气", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(WEATHER, target.getStringExtra("appid"));
		assertTrue(ShortCutUtil.hasShortcut(again, "天气"));

		// The stored icon is deleted first, so sharing runs without it.
		new File(StorageUtils.getAppIconPath(again, WEATHER)).delete();
		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SHARE).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		// The sheet's panel is the first child of the window's content view. Its second-to-last
		// child is the option that leads to the system chooser.
		ViewGroup panel = (ViewGroup) ((ViewGroup) sheet.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		panel.getChildAt(panel.getChildCount() - 2).performClick();
		Intent chooser = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/s/" + WEATHER));
		assertNotNull("the chooser can find targets", share.getType());

		row.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REMOVE).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button confirms removal. The app folder and the recent row go away
		// afterwards, hence the wait.
		confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		File appDir = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + WEATHER);
		assertTrue(TestDevice.waitFor(() -> !appDir.exists() && recent.getChildCount() == 0, 5000));
		assertEquals(0, StreamAppManager.getInstance().getInstalledCount());
	}

	@Test
	public void qrScanDecodesGalleryImage() throws Exception {
		StreamAppMainActivity center = startListed();
		// The head's scan button shows the overlay that contains the scan layout.
		center.findViewById(RInformation.STREAMAPP_LIST_HEAD_RC).performClick();
		View overlay = (View) center.findViewById(RInformation.STREAMAPP_LIST_RC_LAYOUT_RC).getParent();
		assertTrue(TestDevice.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 3000));

		// A stream app link opens that app's splash.
		scan(center, "http://streamapp.example/s/" + NOTES);
		assertNotNull(nextWebApp(center, true, 5000));
		// Other web URLs open as ACTION_VIEW with the text unchanged, including a path inside the
		// query, a plus sign and a fragment.
		scan(center, "https://example.org/page");
		Intent view = nextStarted(center, i -> Intent.ACTION_VIEW.equals(i.getAction()), 1000);
		assertEquals("https://example.org/page", view.getDataString());
		scan(center, "https://example.net/open?next=items/42");
		view = nextStarted(center, i -> Intent.ACTION_VIEW.equals(i.getAction()), 1000);
		assertEquals("https://example.net/open?next=items/42", view.getDataString());
		scan(center, "https://example.net/search?q=tea+cups#top");
		view = nextStarted(center, i -> Intent.ACTION_VIEW.equals(i.getAction()), 1000);
		assertEquals("https://example.net/search?q=tea+cups#top", view.getDataString());
		// Text before a URL is dropped, and only the URL is opened.
		scan(center, "扫码结果 https://example.org/page");
		view = nextStarted(center, i -> Intent.ACTION_VIEW.equals(i.getAction()), 1000);
		assertEquals("https://example.org/page", view.getDataString());
		// With checkActivities on, startActivity fails when nothing handles the intent, so the ftp
		// link shows the can't-open toast. It is turned off again after.
		shadowOf(center.getApplication()).checkActivities(true);
		scan(center, "ftp://files.example/a.txt");
		assertEquals("无法打开此链接", ShadowToast.getTextOfLatestToast());
		shadowOf(center.getApplication()).checkActivities(false);
		// Plain text that is no link is shown as an alert dialog's message.
		scan(center, "hello scanner");
		assertEquals("hello scanner", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A blank picture holds no code and gives the can't-recognise toast.
		center.onActivityResult(StreamApp_ScanView.REQUEST_CODE_GALLERY, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image(null))));
		assertEquals("无法识别此图片", ShadowToast.getTextOfLatestToast());
	}

	private static void scan(StreamAppMainActivity center, String text) throws Exception {
		center.onActivityResult(StreamApp_ScanView.REQUEST_CODE_GALLERY, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image(text))));
		// The condition never holds, so this only runs the main looper for about 100 ms, letting
		// the decode and its result finish.
		TestDevice.waitFor(() -> false, 100);
	}

	/** A picture holding a QR code of the text, or a blank one. */
	private static File image(String text) throws Exception {
		// A white 300 x 300 bitmap. The QR matrix is encoded at the same size, so each matrix cell
		// maps to one pixel.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.WHITE);
		if (text != null) {
			com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
					.encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
			for (int x = 0; x < 300; x++) {
				for (int y = 0; y < 300; y++) {
					if (m.get(x, y)) {
						bitmap.setPixel(x, y, android.graphics.Color.BLACK);
					}
				}
			}
		}
		File file = File.createTempFile("scan", ".png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			// PNG is lossless, so the decoder sees exactly the pixels drawn.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
