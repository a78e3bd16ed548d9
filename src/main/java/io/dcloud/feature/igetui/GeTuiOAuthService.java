/*
 * Implements the "univerify" one-tap phone-number login on top of the GY SDK, plugged into the
 * DCloud OAuth service base. init reads the GY app id from manifest meta-data and starts the SDK,
 * and initAuthOptions resolves style image paths into a pending Intent. preLogin and login both
 * run a permission check, then either reuse a valid pre-login cache or call ePreLogin with a 5000
 * ms timeout. login then launches UniVerifyActivity for request code 1 and listens for a
 * third-party-button broadcast; onExecute turns the activity result into the login callback and
 * tears both listeners down.
 */
package io.dcloud.feature.igetui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaUniWebView;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DOMException;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.oauth.BaseOAuthService;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiOAuthService extends BaseOAuthService implements ISysEventListener {
    private static final String TAG = GeTuiOAuthService.class.getSimpleName();
    /**
     * Created anew by registerUniVerifyReceiver each time the activity is launched, and
     * unregistered in onExecute when the activity result arrives.
     */
    private BroadcastReceiver mReceiver;
    private Context mContext;
    /**
     * Built by initAuthOptions and reused by startUniVerifyActivity, so initAuthOptions has to run
     * before a login reaches the activity launch or setClass is called on null.
     */
    private Intent mIntent;
    /**
     * Becomes the first character of the openid built in onLoginSuccess: 1 inside the
     * io.dcloud.HBuilder package, otherwise 0 once initSDK has run.
     */
    public int HBuilderLauncherFlag = 1;
    /**
     * Holds the GY_APP_ID meta-data value, or an empty string when that is absent; an empty value
     * makes preLogin and login fail at once with code -7.
     */
    String appId;

    @Override
    public void init(Context context) {
        super.init(context);
        mContext = context;
        id = "univerify";
        description = DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_plugin_description);
        nativeClient = true;
        // Must precede the next line, because initSDK is what assigns this.appId before it is
        // handed to PermissionHelper.
        initSDK();
        String appId = this.appId;
        PermissionHelper.getInstance().updatePermissionInfo(appId);
    }

    private void initSDK() {
        String packageName = mContext.getPackageName();
        if ("io.dcloud.HBuilder".equals(packageName)) {
            HBuilderLauncherFlag = 1;
        } else {
            HBuilderLauncherFlag = 0;
        }

        // A missing meta-data entry is normalised to "" so the later TextUtils.isEmpty checks
        // treat it as unset.
        String appidTmp = AndroidResources.getMetaValue("GY_APP_ID");
        if (appidTmp == null) {
            appidTmp = "";
        }
        appId = appidTmp;

        GYManager.getInstance().setDebug(false);
        GYManager.getInstance().setChannel("HBuilder");
        // Uses the application context so the SDK does not hold an Activity; both callbacks only
        // log, so an init failure surfaces later as ePreLogin or login errors.
        GYManager.getInstance().init(mContext.getApplicationContext(), new GyCallBack() {
            @Override
            public void onSuccess(GYResponse gyResponse) {
                Logger.d(TAG, "GY init success, response: " + gyResponse);
            }

            @Override
            public void onFailed(GYResponse gyResponse) {
                Logger.e(TAG, "GY init failure, response: " + gyResponse);
            }
        });
    }

    /**
     * 初始化授权参数
     */
    @Override
    public void initAuthOptions(JSONObject options) {
        try {
            mIntent = new Intent();
            // The style object is edited in place: every image path inside it is replaced by an
            // absolute path before it is serialised into the Intent.
            JSONObject custom_ui_style_options = options.optJSONObject("univerifyStyle");
            boolean isFullScreen = false;
            if (custom_ui_style_options != null) {
                isFullScreen = custom_ui_style_options.optBoolean("fullScreen");
                // getRealPath yields "" when the path is empty or no login webview or app is
                // available, so the key is then overwritten with "" rather than the original
                // relative path.
                String backgroundImage_path = getRealPath(custom_ui_style_options.optString("backgroundImage"));
                custom_ui_style_options.put("backgroundImage", backgroundImage_path);

                JSONObject imageIcon_obj = custom_ui_style_options.optJSONObject("icon");
                if (imageIcon_obj != null) {
                    String imageIcon_path = getRealPath(imageIcon_obj.optString("path"));
                    imageIcon_obj.put("path", imageIcon_path);
                }

                JSONObject number_obj = custom_ui_style_options.optJSONObject("closeIcon");
                if (number_obj != null) {
                    String number_path = getRealPath(number_obj.optString("path"));
                    number_obj.put("path", number_path);
                }

                JSONObject privacy_terms_obj = custom_ui_style_options.optJSONObject("privacyTerms");
                if (privacy_terms_obj != null) {
                    String uncheckedImage_path = getRealPath(privacy_terms_obj.optString("uncheckedImage"));
                    privacy_terms_obj.put("uncheckedImage", uncheckedImage_path);

                    String checkedImage_path = getRealPath(privacy_terms_obj.optString("checkedImage"));
                    privacy_terms_obj.put("checkedImage", checkedImage_path);
                }

                JSONObject buttons_obj = custom_ui_style_options.optJSONObject("buttons");
                if (buttons_obj != null) {
                    JSONArray buttons_array = buttons_obj.optJSONArray("list");
                    if (buttons_array != null) {
                        // Each list entry that is a JSON object gets its iconPath resolved;
                        // entries that are not objects are left untouched.
                        for (int i = 0; i < buttons_array.length(); ++i) {
                            JSONObject button_obj = buttons_array.optJSONObject(i);
                            if (button_obj != null) {
                                String iconPath = getRealPath(button_obj.optString("iconPath"));
                                button_obj.put("iconPath", iconPath);
                            }
                        }
                    }
                }
                // The style extra is only set when univerifyStyle was supplied, so the activity
                // receives no style string otherwise.
                mIntent.putExtra("uni_verify_style", custom_ui_style_options.toString());
            }
            // Landscape rotation forces full screen; in portrait the fullScreen option decides,
            // defaulting to false.
            mIntent.putExtra("fullScreen", isHorizontalScreen(mContext) ? true : isFullScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isHorizontalScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Only 90 and 270 degree rotations count as horizontal; 0 and 180 return false.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return true;
        } else {
            return false;
        }
    }

    private void doPreLoginAction(PermissionHelper.PermissionCheckResult checkResult) {
        if (checkResult.threadCheckResult) {
            // A still-valid cached pre-login result answers immediately without another SDK round
            // trip.
            if (GYManager.getInstance().isPreLoginResultValid()) {
                // 预取号缓存结果有效
                JSONObject authResult = makeResultJson();
                onPreLoginFinished(authResult, true);
            } else {
                // The SDK pre-login waits at most 5000 ms before reporting through onFailed.
                GYManager.getInstance().ePreLogin(5000,
                        new GyCallBack() {
                            @Override
                            public void onSuccess(GYResponse response) {
                                JSONObject authResult = makeResultJson();
                                onPreLoginFinished(authResult, true);
                            }

                            @Override
                            public void onFailed(GYResponse response) {
                                onPreLoginFinished(new CodeResult(appId, response).obtainErrorJSONObject(GeTuiOAuthService.this), false);
                            }
                        });
            }
        } else {
            // A failed permission check reports its own code and description and never touches the
            // SDK.
            onPreLoginFinished(getErrorJsonbject(checkResult.threadPermissionCode, checkResult.threadPermissionDesc), false);
        }
    }

    @Override
    public void preLogin(final IWebview pWebViewImpl, JSONArray pJsArgs) {
        super.preLogin(pWebViewImpl, pJsArgs);

        // Without an app id the SDK cannot be used, so preLogin fails with -7 before any
        // permission check.
        if (TextUtils.isEmpty(appId)) {
            onPreLoginFinished(getErrorJsonbject(-7, DOMException.MSG_BUSINESS_PARAMETER_HAS_NOT), false);
            return;
        }
        String appId = this.appId;
        PermissionHelper.getInstance().updatePermissionInfo(appId);
        PermissionHelper.getInstance().doPermissionCheck(new PermissionHelper.IPermissionCheckCallback() {
            @Override
            public void onDone(final PermissionHelper.PermissionCheckResult checkResult) {
                doPreLoginAction(checkResult);

            }
        });
    }

    /**
     * Mirrors doPreLoginAction, but success opens the login page instead of reporting pre-login
     * results, and failures go to onLoginFinished.
     */
    private void doELoginAction(final PermissionHelper.PermissionCheckResult checkResult) {
        if (checkResult.threadCheckResult) {
            if (GYManager.getInstance().isPreLoginResultValid()) {
                // The login page needs a valid pre-login result, so the activity is only started
                // on the cache hit or after ePreLogin succeeds.
                startUniVerifyActivity();
            } else {
                GYManager.getInstance().ePreLogin(5000,
                        new GyCallBack() {
                            @Override
                            public void onSuccess(GYResponse response) {
                                startUniVerifyActivity();
                            }

                            @Override
                            public void onFailed(GYResponse response) {
                                onLoginFinished(new CodeResult(appId, response).obtainErrorJSONObject(GeTuiOAuthService.this), false);
                            }
                        });
            }

        } else {
            onLoginFinished(getErrorJsonbject(checkResult.threadPermissionCode, checkResult.threadPermissionDesc), false);
        }
    }

    @Override
    protected void onLoginFinished(JSONObject authResult, boolean isSuccess) {
        super.onLoginFinished(authResult, isSuccess);
    }

    /**
     * Builds the openid from the launcher flag, device id and gyuid, pulls token and expiry from
     * the response message JSON, and reports success or a -99 data-format error.
     */
    private void onLoginSuccess(GYResponse response) {
        String tid = "";
        String token = "";
        boolean isGenTid = false;
        try {
            String mGyuid = response.getGyuid();
            String deviceId = PlatformUtil.getBundleData("pdr", "_deviceId");
            // openid: launcher flag + two-digit hex length of device id + device id + gyuid
            if(TextUtils.isEmpty(deviceId)) {
                // With no device id the length field is "00" and the openid is just flag, "00" and
                // gyuid.
                tid = HBuilderLauncherFlag + "00" + mGyuid;
                isGenTid = false;
            } else {
                isGenTid = true;
                // Worked example: a 10-character device id gives hex "a", padded to "0a", so with
                // flag 1 the openid is "10a" + deviceId + gyuid; a 20-character id gives "14".
                // Lengths above 255 produce three hex digits without padding.
                String deviceIdLengthHex = Integer.toHexString(deviceId.length());
                String paddedDeviceIdLengthHex = deviceIdLengthHex.length() == 1 ? "0" + deviceIdLengthHex : deviceIdLengthHex;
                tid = HBuilderLauncherFlag + paddedDeviceIdLengthHex + deviceId + mGyuid;
            }
            // The message must be JSON carrying data.token and data.expiredTime; a missing key
            // throws, leaving authResult null and taking the -99 branch below.
            JSONObject jsonObject = new JSONObject(response.getMsg());
            JSONObject dataObject = jsonObject.getJSONObject("data");
            token = dataObject.getString("token");
            long expiredTime = dataObject.getLong("expiredTime");
            // expiredTime and localAppId are stored, but getAuthJSON only emits openid and
            // access_token.
            ELoginResult eLoginResult = new ELoginResult();
            eLoginResult.localAppId = appId;
            eLoginResult.token = token;
            eLoginResult.expiredTime = expiredTime;
            eLoginResult.openId = tid;
            // Assigns the authResult field inherited from the base service; the success call below
            // builds its payload with makeResultJson().
            authResult = eLoginResult.getAuthJSON();
        } catch (Exception e) {
            authResult = null;
            e.printStackTrace();
        }
        if (authResult != null) {
            onLoginFinished(makeResultJson(), true);
            // Only when no device id existed is the openid, token and current millisecond
            // timestamp appended to the JSON array kept under report_uni_verify_GYUID.
            if(!isGenTid) {
                JSONObject tidObject = new JSONObject();
                try {
                    tidObject.put("openid", tid);
                    tidObject.put("token", token);
                    tidObject.put("ts", String.valueOf(System.currentTimeMillis()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    tidObject = null;
                }
                if (tidObject != null) {
                    String report_uni_verify_gyuid = SP.getBundleData("pdr", "report_uni_verify_GYUID");
                    JSONArray jsonArray = null;
                    try {
                        // A stored value that fails to parse is replaced by a fresh array, so
                        // earlier unparsable content is dropped on the next save.
                        jsonArray = new JSONArray(report_uni_verify_gyuid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(jsonArray == null) {
                        jsonArray = new JSONArray();
                    }
                    jsonArray.put(tidObject);
                    SP.setBundleData("pdr", "report_uni_verify_GYUID", jsonArray.toString());
                }
            }
        } else {
            // Reached when any step of openid or token extraction threw.
            onLoginFinished(getErrorJsonbject(-99, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_data_format_error)), false);
        }
    }

    /**
     * Only finishes the top activity when it is the UniVerifyActivity login page; otherwise
     * nothing happens and no callback is sent.
     */
    @Override
    public void closeAuthView(IWebview pwebview, JSONArray pJsArgs) {
        if (mLoginWebViewImpl != null) {
            Activity mActivity = mLoginWebViewImpl.getActivity();
            if (mActivity != null) {
                Activity topActivity = RuningAcitvityUtil.getTopRuningActivity(mActivity);
                if (topActivity instanceof UniVerifyActivity) {
                    topActivity.finish();
                }
            }
        }
    }

    /**
     * Reports the privacy-terms checkbox of a showing login page, and false whenever that page is
     * not on top.
     */
    @Override
    public boolean getCheckBoxState() {
        if (mLoginWebViewImpl != null) {
            Activity mActivity = mLoginWebViewImpl.getActivity();
            if (mActivity != null) {
                Activity topActivity = RuningAcitvityUtil.getTopRuningActivity(mActivity);
                if (topActivity instanceof UniVerifyActivity) {
                    UniVerifyActivity verifyActivity = (UniVerifyActivity) topActivity;
                    return verifyActivity.getPrivacyTermsCheckState();
                }
            }
        }
        return false;
    }

    @Override
    public void login(final IWebview pWebViewImpl, JSONArray pJsArgs) {
        super.login(pWebViewImpl, pJsArgs);
        // With no login webview after super.login there is nowhere to send a result, so login
        // returns without any callback.
        if (mLoginWebViewImpl == null) {
            return;
        }
        IApp iapp = mLoginWebViewImpl.obtainApp();
        if (iapp != null) {
            // The listener is registered before the app id check, so it is in place before any
            // activity could be launched.
            iapp.registerSysEventListener(this, ISysEventListener.SysEventType.onActivityResult);
        }

        if (TextUtils.isEmpty(appId)) {
            onLoginFinished(getErrorJsonbject(-7, DOMException.MSG_BUSINESS_PARAMETER_HAS_NOT), false);
            return;
        }

        String appId = this.appId;
        PermissionHelper.getInstance().updatePermissionInfo(appId);
        PermissionHelper.getInstance().doPermissionCheck(new PermissionHelper.IPermissionCheckCallback() {
            @Override
            public void onDone(final PermissionHelper.PermissionCheckResult checkResult) {
                doELoginAction(checkResult);
            }
        });
    }

    @Override
    public boolean onExecute(SysEventType pEventType, Object pArgs) {
        if (mLoginWebViewImpl != null) {
            if (pEventType == SysEventType.onActivityResult) {
                Object[] options = (Object[]) pArgs;
                int requestCode = (Integer) options[0];
                int resultCode = (Integer) options[1];
                Intent data = (Intent) options[2];
                // Request code 1 matches the startActivityForResult call in
                // startUniVerifyActivity.
                if (requestCode == 1) {
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing extra defaults to -1, which matches no case, so no login
                        // callback is sent for it.
                        int loginResult = data.getIntExtra("login_result", -1);
                        switch (loginResult) {
                            // 登录成功
                            case 10: {
                                // The SDK response is carried back serialised in the result
                                // Intent; a response that is not successful is mapped to an error
                                // through CodeResult.
                                GYResponse response = (GYResponse) data.getSerializableExtra("gy_response");
                                if (response.isSuccess()) {
                                    onLoginSuccess(response);
                                } else {
                                    onLoginFinished(new CodeResult(appId, response).obtainErrorJSONObject(GeTuiOAuthService.this), false);
                                }
                                break;
                            }
                            // 用户关闭了登录页
                            case 11:
                                // Code 11 means the user closed the login page, reported as error
                                // 30003.
                                onLoginFinished(new CodeResult(30003, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_user_close)).obtainErrorJSONObject(GeTuiOAuthService.this), false);
                                break;
                            // 用户点击了switch
                            case 12:
                                // Code 12 means the user chose another login method, reported as
                                // error 30002.
                                onLoginFinished(new CodeResult(30002, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_other_login)).obtainErrorJSONObject(GeTuiOAuthService.this), false);
                                break;
                        }
                    }
                }
                // Teardown runs for every activity result while a login webview exists, even with
                // another request code or a cancelled result.
                IApp iapp = mLoginWebViewImpl.obtainApp();
                if (iapp != null) {
                    iapp.unregisterSysEventListener(this, ISysEventListener.SysEventType.onActivityResult);
                }
                // Removes the third-party button receiver registered when the activity was
                // launched.
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            }
        }
        // Always returns false.
        return false;
    }

    /**
     * Resolves a style path against the app's resources; empty input or no available webview or
     * app gives "".
     */
    private String getRealPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (mLoginWebViewImpl == null) {
            return "";
        }
        IApp iapp = mLoginWebViewImpl.obtainApp();
        if (iapp == null) {
            return "";
        }
        // Uni webviews resolve without a base URL; other webviews resolve relative to their full
        // page URL.
        return iapp.convert2AbsFullPath((mLoginWebViewImpl instanceof AdaUniWebView) ? null : mLoginWebViewImpl.obtainFullUrl(), url);
    }

    /**
     * Requires mLoginWebViewImpl and mIntent to be set, both of which a normal login sequence
     * provides.
     */
    private void startUniVerifyActivity() {
        Activity activity = mLoginWebViewImpl.getActivity();
        mIntent.setClass(activity, UniVerifyActivity.class);
        activity.startActivityForResult(mIntent, 1);
        // The receiver is registered right after launch so the page's third-party button clicks
        // reach the JS side while it is showing.
        registerUniVerifyReceiver(mContext);
    }

    /**
     * Holds one successful login; only openId and token reach the JSON returned by getAuthJSON.
     */
    private static class ELoginResult {
        public String localAppId;
        long expiredTime;
        String openId;
        String token;

        public JSONObject getAuthJSON() {
            JSONObject authResult = new JSONObject();
            try {
                authResult.put("openid", openId);
                authResult.put("access_token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return authResult;
        }
    }

    /**
     * Listens only for the 3rd_party_login_click action on the local broadcast bus.
     */
    private void registerUniVerifyReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("3rd_party_login_click");
        mReceiver = new UniVerifyReceiver(mLoginWebViewImpl);
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Keeps the webview through a weak reference so a registered receiver does not keep it alive.
     */
    private static class UniVerifyReceiver extends BroadcastReceiver {
        private final WeakReference<IWebview> mWebViewWeakRef;

        public UniVerifyReceiver(IWebview webView) {
            this.mWebViewWeakRef = new WeakReference<IWebview>(webView);
        }

        @Override
        public void onReceive(Context context, Intent data) {
            if(data != null && data.getAction() != null) {
                String action = data.getAction();
                IWebview webview = mWebViewWeakRef.get();
                if("3rd_party_login_click".equals(action)){
                    // The string extra under the same key as the action is used as the callback
                    // id, fired with an empty message and JSUtil.OK.
                    JSUtil.execCallback(webview, data.getStringExtra("3rd_party_login_click"), "", JSUtil.OK, false, true);
                }
            }
        }
    }
}
