/*
 * Plays the Weex engine and the runtime for DCWXAd. The WXSDKInstance is linked to an IWebview
 * proxy whose frame view's manager answers every event with one cached DCFeedAd. An ad component
 * is built from data naming feed-42, its view is set as content, a dislike event is added, and the
 * main looper advances 600 ms. It then prints the style height the bridge holds and measures the
 * component at width 720. Finally it clicks the ad view and its second child and prints the height
 * again and the fired events.
 */
package io.dcloud.feature.weex_ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.ui.action.BasicComponentData;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.weex.WeexInstanceMgr;
import io.dcloud.sdk.core.v2.feed.DCFeedAd;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the Weex engine and the runtime: an "ad" component renders a cached feed ad. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WXSDKInstance instance = new WXSDKInstance(activity);
		DCFeedAd cached = new DCFeedAd("新品上市 · 咖啡八折", 240);
		AbsMgr windowMgr = new AbsMgr(activity) {
			@Override
			public Object processEvent(IMgr.MgrType type, int event, Object args) {
				// args is cast to an array whose fourth item is itself an array, and that item's
				// second entry is printed; every request gets the same cached ad.
				System.out.println("Runtime asked: " + type + " " + event + " for ad " + ((Object[]) ((Object[]) args)[3])[1]);
				return cached;
			}
		};
		// The frame view only hands back windowMgr, which is the manager the component's requests
		// reach.
		IFrameView frame = () -> windowMgr;
		WeexInstanceMgr.self().putWebview(instance, (IWebview) Proxy.newProxyInstance(IWebview.class.getClassLoader(),
				new Class<?>[] { IWebview.class }, (p, m, a) -> m.getName().equals("obtainFrameView") ? frame : null));

		BasicComponentData data = new BasicComponentData("ad-1", "ad");
		// The data attribute is JSON carrying the __id feed-42.
		data.attrs.put("data", "{\"__id\":\"feed-42\"}");
		DCWXAd ad = new DCWXAd(instance, null, data);
		activity.setContentView(ad.createView());
		ad.addEvent("dislike");
		// Advances the main looper clock by 600 ms so tasks posted with delays up to that run
		// before the height is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		System.out.println("Height given to the engine: " + WXBridgeManager.getInstance().getStyleHeight(instance.getInstanceId(), "ad-1"));
		// Measures with width 720 and height 0; the height and exactness printed next come from
		// this call.
		ad.getContentBoxMeasurement().measure(720, 0, 1, 0);
		System.out.println("Component measures " + ad.getContentBoxMeasurement().getMeasureHeight()
				+ (ad.getContentBoxMeasurement().isMeasureExactly() ? " (exact)" : ""));
		// The ad view is two levels down: the host view's first child, then that child's first
		// child.
		ViewGroup adView = (ViewGroup) ((ViewGroup) ad.getHostView().getChildAt(0)).getChildAt(0);
		adView.performClick();
		// The ad view's second child is clicked after the view itself, and the height is read
		// again afterwards.
		adView.getChildAt(1).performClick();
		System.out.println("Height after the close: " + WXBridgeManager.getInstance().getStyleHeight(instance.getInstanceId(), "ad-1"));
		System.out.println("Events fired: " + instance.firedEvents);
	}
}
