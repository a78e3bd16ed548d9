/*
 * Weex component that shows an AdView and binds it to a cached feed ad named by its "data" prop. A
 * data value that arrives before the host view exists is stored and passed on from
 * initComponentHostView. The "__id" field of the data JSON is sent through the window manager's
 * feature manager to the "ad" feature's getFeedAd. AdView reports its measured height through
 * fireHeight, and the content box measurement then uses it as an exact height. Registering
 * "dislike" connects AdView's dislike callback to a Weex "dislike" event.
 */
package io.dcloud.feature.weex_ad;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.layout.ContentBoxMeasurement;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.weex.WeexInstanceMgr;
import io.dcloud.sdk.core.v2.feed.DCFeedAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DCWXAd extends WXComponent<AdView> {
    private String adData;
    private boolean mIsRender = true;
    /**
     * -1 means no height reported yet, so measurement stays inexact until fireHeight stores a
     * value of 0 or more.
     */
    private float adHeight = -1f;

    public DCWXAd(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        super(instance, parent, data);
        setContentBoxMeasurement(new ContentBoxMeasurement() {
            @Override
            public void layoutBefore() {
            }

            @Override
            public void layoutAfter(float width, float height) {
            }

            @Override
            public void measureInternal(float width, float height, int widthMeasureSpec, int heightMeasureSpec) {
                mMeasureExactly = false;
                // Exact only when heightMeasureSpec is 0 and a height is known; for example,
                // adHeight 250 gives mMeasureHeight 250 exactly, while -1 leaves it inexact.
                if(heightMeasureSpec==0&&adHeight>=0){
                    mMeasureHeight = adHeight;
                    mMeasureExactly =true;
                }
            }
        });
    }

    @Override
    protected AdView initComponentHostView(Context context) {
        AdView view = new AdView(context,this);
        // Passes on the data value stored while no host view existed.
        if(!TextUtils.isEmpty(adData)){
            adData(adData);
        }
        return view;
    }

    @WXComponentProp(name = "data")
    public void adData(String val) {
        // With no host view yet, the value is kept for initComponentHostView.
        if (getHostView()==null) {
            adData = val;
            return;
        }
        Logger.d("DCWXAd","bindId "+ val);
        // An empty string or "{}" is ignored, and a null lookup result leaves the view unchanged.
        if(!TextUtils.isEmpty(val) && !"{}".equals(val)) {
            AdView view = getHostView();
            DCFeedAd feedAd;
            if ( (feedAd=getCacheNativeAd(val))!=null) {
                view.renderingBind(feedAd);
            }
        }
    }

    @WXComponentProp(name = "rendering")
    public void rendering(boolean val) {
		Logger.d("DCWXAd","rendering "+ val);
        mIsRender = val;
    }

        // 这个是从缓存中获取数据
    private DCFeedAd getCacheNativeAd(String adData) {
        // Stays null when the JSON is invalid, "__id" is missing (getString throws JSONException),
        // or no webview is found for this instance.
        DCFeedAd adItem = null;
            try {
                JSONObject adInfo = new JSONObject(adData);
                String adId = adInfo.getString("__id");
                IWebview iwebview = WeexInstanceMgr.self().findWebview(getInstance());
                if(iwebview != null) {
                    // action 10: ask the "ad" feature for the cached feed ad with this id
                    adItem = (DCFeedAd)iwebview.obtainFrameView().obtainWindowMgr().processEvent(IMgr.MgrType.FeatureMgr, 10,
                            new Object[]{iwebview, "ad", "getFeedAd", new Object[]{iwebview.obtainFrameView(), adId}});
                }
            } catch (JSONException e) {
            }
        return adItem;
    }

    @Override
    public void addEvent(String type) {
        super.addEvent(type);
        // The listener is attached only if the host view already exists when "dislike" is added.
        if (type != null && type.equals("dislike")) {
            AdView adView = getHostView();
            if (adView != null) {
                adView.setOnDislikeListener(new AdView.OnDislikeListener() {
                    @Override
                    public void onDislike(String msg) {
                        // The event payload has the shape {detail: {value: msg}}.
                        Map<String, Object> data = new HashMap<>();
                        Map<String, String> detail = new HashMap<>();
                        detail.put("value", msg);
                        data.put("detail", detail);
                        fireEvent("dislike", data);
                    }
                });
            }
        }
    }

    @Override
    protected void removeEventFromView(String event) {
        super.removeEventFromView(event);
        if (getHostView() != null) {
            if ("dislike".equals(event)) {
                // Clearing the listener stops onClosed from firing a dislike event.
                getHostView().setOnDislikeListener(null);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        AdView mAdView = getHostView();
    }

    public void fireHeight(float height){
        // AdView.run calls this once the ad is at least 20 px tall, and the stored value is used
        // on the next measure.
        adHeight = height;
    }
}
