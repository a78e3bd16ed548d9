package io.dcloud.feature.igetui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import io.dcloud.application.DCLoudApplicationImpl;

/**
 * Checks what the one-tap login needs before the SDK is called: the phone state, which tells the
 * SDK the phone number's carrier.
 */
public class PermissionHelper {
	public static final int CODE_NO_PHONE_STATE = 30004;
	private static final PermissionHelper sInstance = new PermissionHelper();
	private String mAppId;

	public interface IPermissionCheckCallback {
		void onDone(PermissionCheckResult checkResult);
	}

	public static class PermissionCheckResult {
		public boolean threadCheckResult;
		public int threadPermissionCode;
		public String threadPermissionDesc;
	}

	public static PermissionHelper getInstance() {
		return sInstance;
	}

	/** The app whose login is checked next. */
	public void updatePermissionInfo(String appId) {
		mAppId = appId;
	}

	public void doPermissionCheck(IPermissionCheckCallback callback) {
		Context context = DCLoudApplicationImpl.self().getContext();
		PermissionCheckResult result = new PermissionCheckResult();
		result.threadCheckResult = context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(),
				Process.myUid()) == PackageManager.PERMISSION_GRANTED;
		if (!result.threadCheckResult) {
			result.threadPermissionCode = CODE_NO_PHONE_STATE;
			result.threadPermissionDesc = "缺少读取手机状态权限 (" + mAppId + ")";
		}
		callback.onDone(result);
	}
}
