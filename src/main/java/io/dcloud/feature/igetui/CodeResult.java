package io.dcloud.feature.igetui;

import com.g.gysdk.GYResponse;

import io.dcloud.feature.oauth.BaseOAuthService;

import org.json.JSONObject;

/** An error of the one-tap login, as the page gets it. */
public class CodeResult {
	private final int mCode;
	private final String mMsg;

	public CodeResult(int code, String msg) {
		mCode = code;
		mMsg = msg;
	}

	/** The SDK's failure: its code, and the "msg" of its message when that is JSON. */
	public CodeResult(String appId, GYResponse response) {
		mCode = response.getCode();
		String msg = response.getMsg();
		try {
			msg = new JSONObject(msg).optString("msg", msg);
		} catch (Exception e) {
			// a plain message
		}
		mMsg = msg;
	}

	public JSONObject obtainErrorJSONObject(BaseOAuthService service) {
		return service.getErrorJsonbject(mCode, mMsg);
	}
}
