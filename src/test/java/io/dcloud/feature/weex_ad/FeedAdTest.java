/*
 * Checks that the Weex feed-ad component looks up its ad, lays it out and fires its events, all
 * under Robolectric. setUp builds an anonymous window manager and reaches it through a proxied
 * webview registered for the Weex instance, so every ad lookup the component makes is answered
 * from cachedAds and logged in asked. Each test builds the component with component(), drains the
 * main looper with settle(), then checks the height reported through the bridge and the
 * content-box measurement.
 */
package io.dcloud.feature.weex_ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedAdTest {
	Activity activity;
	WXSDKInstance instance;
	/**
	 * Ad id to ad: "tall" is 300 high and "flat" is 10, the two sides of the 20-pixel cut-off
	 * tested below.
	 */
	final Map<String, DCFeedAd> cachedAds = new HashMap<String, DCFeedAd>();
	/**
	 * Each lookup is logged as "type event a[1]/a[2] adId", so a test can assert both how many
	 * lookups ran and how they were routed.
	 */
	final List<String> asked = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		instance = new WXSDKInstance(activity);
		cachedAds.put("tall", new DCFeedAd("咖啡八折", 300));
		cachedAds.put("flat", new DCFeedAd("薄", 10));
		AbsMgr windowMgr = new AbsMgr(activity) {
			@Override
			public Object processEvent(IMgr.MgrType type, int event, Object args) {
				Object[] a = (Object[]) args;
				String adId = (String) ((Object[]) a[3])[1];
				asked.add(type + " " + event + " " + a[1] + "/" + a[2] + " " + adId);
				return cachedAds.get(adId);
			}
		};
		// The frame's one method hands back windowMgr, which is the only thing this setup needs
		// the frame for.
		IFrameView frame = () -> windowMgr;
		// Answers obtainFrameView with frame and returns null for every other method.
		IWebview page = (IWebview) Proxy.newProxyInstance(IWebview.class.getClassLoader(), new Class<?>[] { IWebview.class },
				(p, m, args) -> m.getName().equals("obtainFrameView") ? frame : null);
		WeexInstanceMgr.self().putWebview(instance, page);
	}

	/**
	 * A null argument leaves the data attribute absent, so data can arrive later through
	 * updateProperties; the view is set as content so it is attached to the activity.
	 */
	DCWXAd component(String dataBeforeView) {
		BasicComponentData data = new BasicComponentData("ad-ref", "ad");
		if (dataBeforeView != null) {
			data.attrs.put("data", dataBeforeView);
		}
		DCWXAd ad = new DCWXAd(instance, null, data);
		activity.setContentView(ad.createView());
		return ad;
	}

	/**
	 * idle runs the tasks already posted, then idleFor moves the clock 600 ms ahead to release
	 * delayed ones.
	 */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Null when no height has been given for "ad-ref".
	 */
	Float engineHeight() {
		return WXBridgeManager.getInstance().getStyleHeight(instance.getInstanceId(), "ad-ref");
	}

	@Test
	public void dataBeforeTheViewRendersAndReportsTheHeight() {
		DCWXAd ad = component("{\"__id\":\"tall\"}");
		settle();
		// Exactly one lookup, for the id named in the data.
		assertEquals("[FeatureMgr 10 ad/getFeedAd tall]", asked.toString());
		assertEquals(Float.valueOf(300f), engineHeight());
		// With a last argument of 0 the component supplies its own 300 px height; with 5 the test
		// expects it to defer to the engine.
		ad.getContentBoxMeasurement().measure(720, 0, 1, 0);
		assertTrue(ad.getContentBoxMeasurement().isMeasureExactly());
		assertEquals(300f, ad.getContentBoxMeasurement().getMeasureHeight(), 0);
		ad.getContentBoxMeasurement().measure(720, 0, 1, 5);
		assertFalse("an exact height spec is the engine's", ad.getContentBoxMeasurement().isMeasureExactly());
	}

	@Test
	public void dataAfterTheViewAndEmptyData() {
		DCWXAd ad = component(null);
		// Empty text, an empty object and an object without __id; none of them may trigger a
		// lookup or add a child view.
		for (String empty : new String[] { "", "{}", "{\"other\":1}" }) {
			ad.updateProperties(Collections.singletonMap("data", (Object) empty));
		}
		settle();
		assertTrue(asked.isEmpty());
		assertEquals(0, ((ViewGroup) ad.getHostView().getChildAt(0)).getChildCount());
		ad.updateProperties(Collections.singletonMap("data", (Object) "{\"__id\":\"tall\"}"));
		settle();
		assertEquals(Float.valueOf(300f), engineHeight());
	}

	@Test
	public void underTwentyPixelsNoHeightIsGiven() {
		// Ten pixels is under 20, so no height reaches the bridge and the measurement is not
		// exact.
		DCWXAd ad = component("{\"__id\":\"flat\"}");
		settle();
		assertNull(engineHeight());
		ad.getContentBoxMeasurement().measure(720, 0, 1, 0);
		assertFalse(ad.getContentBoxMeasurement().isMeasureExactly());
	}

	@Test
	public void clickAndCloseFireTheirEvents() {
		DCWXAd ad = component("{\"__id\":\"tall\"}");
		settle();
		// The host's first child is a container, and that container's first child is the ad view;
		// the ad view's child at index 1 is the close control.
		ViewGroup adView = (ViewGroup) ((ViewGroup) ad.getHostView().getChildAt(0)).getChildAt(0);
		adView.performClick();
		assertEquals("[ad-ref adclicked]", instance.firedEvents.toString());
		// dislike fires only after addEvent; the close click also sets the height to 0.
		ad.addEvent("dislike");
		adView.getChildAt(1).performClick();
		assertEquals(Float.valueOf(0f), engineHeight());
		assertEquals("ad-ref dislike {detail={value=不感兴趣}}", instance.firedEvents.get(1));
		// After removeEvent a further close click fires nothing, so the event count stays at 2.
		ad.removeEvent("dislike");
		adView.getChildAt(1).performClick();
		assertEquals(2, instance.firedEvents.size());
	}
}
