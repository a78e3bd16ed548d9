/*
 * Compares a mini-program's bundled config with its cached copy and picks the one that supplies
 * the screen orientation. checkApp reads both configs and keeps them and their directories in
 * static fields. It returns a JSON result with code, resCode and fsCode. getOrientation reads that
 * result together with the static fields, so checkApp must run first.
 */
package io.dcloud.feature.unimp;

import android.app.Activity;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.IAsyncCallback;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UniMPAppChecker {
	/**
	 * Set by checkApp and read by getOrientation and its async copy callback; each checkApp call
	 * overwrites them.
	 */
	public static JSONObject resConfig;
	public static JSONObject cacheConfig;
	public static String cacheAppPath;
	public static String baseAppPath;

	public static JSONObject checkApp(Activity host, String appKey) {
		JSONObject res = new JSONObject();
		String appid = BaseInfo.sDefaultBootApp;
		String relativePath = appid + "/" + BaseInfo.APP_WWW_FS_DIR + BaseInfo.sConfigXML;
		cacheAppPath = BaseInfo.sCacheFsAppsPath + appid + "/";
		baseAppPath = BaseInfo.sBaseResAppsPath + appid + "/";
		String resFile = BaseInfo.sBaseResAppsPath + relativePath;
		String fsFile = BaseInfo.sCacheFsAppsPath + relativePath;
		int code = 1;
		resConfig = PdrUtil.getConfigData(host, appid, resFile, true);
		cacheConfig = PdrUtil.getConfigData(host, appid, fsFile, false);
		if (resConfig != null) {
			String appId = resConfig.optString("id");
			if (TextUtils.isEmpty(appId) || !appId.equals(appKey)) {
				code = -1003;
			}
		}
		// These checks run after the id check, so a version outcome replaces -1003; for example,
		// when neither config has a version, the result is -1001.
		int resCode = getVersionCode(resConfig);
		int fsCode = getVersionCode(cacheConfig);
		if (resCode == -1001 && fsCode == -1001) {
			code = -1001;
		} else if (resCode == -1002 || fsCode == -1002) {
			code = -1002;
		}
		try {
			res.put("code", code);
			res.put("resCode", resCode);
			res.put("fsCode", fsCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static int getOrientation(Activity host, String appKey, JSONObject ret) {
		int resCode = ret.optInt("resCode");
		int fsCode = ret.optInt("fsCode");
		if (ret.optInt("code") == 1) {
			// Only a result with code 1 gets this far. For example, resCode 5 with fsCode -1001
			// copies the bundled files into the cache, resCode 5 with fsCode 3 refreshes the
			// cache, and any other pair reads the cached config.
			if (fsCode < 0 && resCode > 0) {
				// cache 没有，res 有
				DHFile.copyDir(baseAppPath, cacheAppPath);
				try {
					return PdrUtil.getConfigOrientation(resConfig);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resCode > 0 && fsCode > 0 && resCode > fsCode) {
				// 资源版本有升级
				DHFile.deleteAsync(cacheAppPath, new IAsyncCallback() {
					@Override
					public void done(boolean success) {
						DHFile.copyDir(UniMPAppChecker.baseAppPath, UniMPAppChecker.cacheAppPath);
					}
				});
				try {
					return PdrUtil.getConfigOrientation(resConfig);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					return PdrUtil.getConfigOrientation(cacheConfig);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when code is not 1 or when reading the orientation threw.
		return 2;
	}

	// Returns -1001 when the config is missing or holds no readable version code
	private static int getVersionCode(JSONObject config) {
		if (config != null) {
			try {
				JSONObject version = config.getJSONObject("version");
				return version.getInt("code");
			} catch (Exception e) {
			}
		}
		return -1001;
	}
}
