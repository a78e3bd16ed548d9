/*
 * Drives the stream-app center under Robolectric with native graphics. The app store server is
 * started and DownloadService made bindable before StreamAppMainActivity is set up. The method
 * then waits for the list to fill, prints each row's title, summary and size, saves a PNG of the
 * screen and taps the first row. It waits for a WebAppActivity intent whose has_stream_splash is
 * false and builds that intent as its own activity. Finally it fires the page-finished callback by
 * hand and prints the launch page's size on disk.
 */
package io.dcloud.appstream;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.TestDevice;
import io.dcloud.WebAppActivity;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.stubs.AppStoreServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the stream-app center against the stand-in app store, lists the apps and opens one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamAppCenterStart {

	@Test
	public void start() throws Exception {
		TestDevice.prepare();
		AppStoreServer.start();
		TestDevice.bindable(DownloadService.class);
		ActivityController<StreamAppMainActivity> controller = Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		final StreamAppMainActivity activity = controller.get();
		// Polls for up to 20000 ms until the list holds at least two child views, since the rows
		// read below are those children.
		TestDevice.waitFor(() -> activity.mApplicationList.getChildCount() >= 2, 20000);

		ListView list = activity.mApplicationList;
		// Forced visible and waited on again for 2000 ms, so the rows read next are laid-out
		// children of the list.
		list.setVisibility(View.VISIBLE);
		TestDevice.waitFor(() -> list.getChildCount() >= 2, 2000);
		System.out.println("The full list shows:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, RInformation.STREAMAPP_LIST_ITEM_APPTITLE) + " | "
					+ text(row, RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY) + " | "
					+ text(row, RInformation.STREAMAPP_LIST_ITEM_SIZE));
		}
		// Draws the whole decor view, not just the list, into the PNG.
		saveScreen(activity.getWindow().getDecorView(), "target/stream-app-center.png");

		View first = list.getChildAt(0);
		System.out.println("Tapping " + text(first, RInformation.STREAMAPP_LIST_ITEM_APPTITLE));
		// The click goes to the row's left-part view found by id, not to the row itself.
		first.findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART).performClick();

		// A one-element array lets the lambda store its match, because a local captured by a
		// lambda must be effectively final.
		Intent[] started = new Intent[1];
		TestDevice.waitFor(() -> {
			Intent next;
			// Each poll drains every started intent and keeps a WebAppActivity intent whose
			// has_stream_splash is false. An intent without that extra reads as true through the
			// default and is skipped, so splash screens are passed over.
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				if (WebAppActivity.class.getName().equals(next.getComponent().getClassName())
						&& !next.getBooleanExtra("has_stream_splash", true)) {
					started[0] = next;
				}
			}
			return started[0] != null;
		}, 30000);
		// Robolectric records started activities rather than launching them, so the captured
		// intent is built and set up as a new WebAppActivity here.
		WebAppActivity app = Robolectric.buildActivity(WebAppActivity.class, started[0]).setup().get();
		WebView web = TestDevice.findWebView(app.getWindow().getDecorView());
		System.out.println("WebAppActivity shows app " + started[0].getStringExtra("appid") + " ("
				+ started[0].getStringExtra("name") + ") and loaded " + shadowOf(web).getLastLoadedUrl());
		// The shadow WebView loads nothing, so onPageFinished is called directly; the activity's
		// client then clears the loading flag as a finished load would.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		String page = shadowOf(web).getLastLoadedUrl().substring("file://".length());
		System.out.println("Its launch page on disk: " + new File(page).length() + " bytes");
	}

	/**
	 * The id must name a TextView inside row; String.valueOf turns a null text into "null".
	 */
	private static String text(View row, int id) {
		return String.valueOf(((TextView) row.findViewById(id)).getText());
	}

	private static void saveScreen(View view, String path) throws Exception {
		// Width and height are raised to at least 1 because createBitmap rejects a zero size,
		// which a view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + path);
	}
}
