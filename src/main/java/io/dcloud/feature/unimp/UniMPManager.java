/*
 * Keeps one app context and four screen slots: mSlots holds the app id per screen index, and
 * mScreens maps app ids to their live activities. initialize must run before openUniMP or
 * showUniMP, because both start activities from mContext. openUniMP reserves a slot and starts
 * that screen. The screen registers itself through onScreenCreated, and onScreenDestroyed frees
 * the slot again. Events from the screens come back through onServerCallBack to the host's
 * callbacks, and the returned UniMP handle pushes host events into the live screen.
 */
package io.dcloud.feature.unimp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.Zip4JUtil;
import io.dcloud.feature.sdk.DCUniMPActivity;
import io.dcloud.feature.sdk.Interface.IMenuButtonClickCallBack;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.MenuActionSheetItem;
import io.dcloud.feature.sdk.multi.DCUniMPActivity0;
import io.dcloud.feature.sdk.multi.DCUniMPActivity1;
import io.dcloud.feature.sdk.multi.DCUniMPActivity2;
import io.dcloud.feature.sdk.multi.DCUniMPActivity3;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.weex.EnumStateCode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Installs, opens and drives the mini programs. Each runs in one of four screens,
 * DCUniMPActivity0 to 3; what a mini program sends comes back through its screen's service.
 */
public class UniMPManager {
	/**
	 * The index in this array is the slot number; mSlots is sized to match.
	 */
	private static final Class<?>[] SCREENS = { DCUniMPActivity0.class, DCUniMPActivity1.class,
			DCUniMPActivity2.class, DCUniMPActivity3.class };
	private static final UniMPManager sInstance = new UniMPManager();
	private Context mContext;
	private IOnUniMPEventCallBack mEventCallBack;
	private List<MenuActionSheetItem> mMenuItems = new ArrayList<MenuActionSheetItem>();
	private IMenuButtonClickCallBack mMenuCallBack;
	/** The mini program each screen runs. */
	private final String[] mSlots = new String[SCREENS.length];
	/**
	 * The activities are filled in by each screen's onCreate and held until onScreenDestroyed
	 * removes them.
	 */
	private final Map<String, DCUniMPActivity> mScreens = new HashMap<String, DCUniMPActivity>();

	public static UniMPManager getInstance() {
		return sInstance;
	}

	public boolean isInitialized() {
		return mContext != null;
	}

	public void initialize(Context context) {
		// The application context is kept rather than the caller's, so no activity is held here.
		mContext = context.getApplicationContext();
		DCUniMPService.sProcessName = mContext.getPackageName();
	}

	public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callBack) {
		mEventCallBack = callBack;
	}

	public void setDefaultMenuItems(List<MenuActionSheetItem> items, IMenuButtonClickCallBack callBack) {
		// The list is kept by reference, so later changes to it show up in the next menu a screen
		// opens.
		mMenuItems = items;
		mMenuCallBack = callBack;
	}

	public List<MenuActionSheetItem> getMenuItems() {
		return mMenuItems;
	}

	public static String wwwPath(String appId) {
		// For an app id "X" the result is sBaseResAppsPath + "X/" + APP_WWW_FS_DIR. Both the
		// manifest path and the unzip target start from it.
		return BaseInfo.sBaseResAppsPath + appId + "/" + BaseInfo.APP_WWW_FS_DIR;
	}

	/** The installed mini program's version: its "name" and "code"; null when it is not installed. */
	public JSONObject getAppVersionInfo(String appId) {
		try {
			byte[] manifest = DHFile.readAll(wwwPath(appId) + BaseInfo.sConfigXML);
			if (manifest == null) {
				return null;
			}
			JSONObject version = new JSONObject(new String(manifest, "UTF-8")).optJSONObject("version");
			JSONObject info = new JSONObject();
			// An installed app with no "version" object gives an empty object, not null.
			if (version != null) {
				info.put("name", version.optString("name"));
				info.put("code", version.optString("code"));
			}
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/** Unpacks the mini program's .wgt (with its password, if any) into its folder. */
	public void installUniMP(String appId, String wgtPath, String password, ICallBack callBack) {
		try {
			// A missing id, or a path that is not a regular file, is reported as code -2 before
			// anything is deleted.
			if (appId == null || wgtPath == null || !new File(wgtPath).isFile()) {
				callBack.onCallBack(EnumStateCode.FAIL_BY_INVALID_PARAMETER.getCode(), EnumStateCode.FAIL_BY_INVALID_PARAMETER.getDesc());
				return;
			}
			// The old folder is removed first so that files of an earlier version do not survive
			// the unpack.
			DHFile.delete(wwwPath(appId));
			Zip4JUtil.upZipFileWithPassword(new File(wgtPath), wwwPath(appId), password);
			callBack.onCallBack(EnumStateCode.SUCCESS_NO_BODY.getCode(), appId);
		} catch (Exception e) {
			// Any exception from deleting or unzipping is reported as code -1 with its message.
			callBack.onCallBack(EnumStateCode.FAIL_BY_UNKNOWN_ERROR.getCode(), e.getMessage());
		}
	}

	/** Opens the mini program in its screen, or in the first free one (the first when none is). */
	public IUniMP openUniMP(JSONObject param) {
		UniMPOpenConfiguration config = new UniMPOpenConfiguration();
		// With no "path" this gives null, and the screen then loads the launch page.
		config.path = param.optString("path", null);
		config.extraData = param.optJSONObject("extraData") != null ? param.optJSONObject("extraData") : config.extraData;
		String appId = param.optString("appid");
		// Take slots [A, null, C, null]. Opening "A" reuses slot 0. Opening "D" finds slot 1 in
		// the loop. When all four slots are taken, the loop leaves -1, Math.max turns it into 0,
		// and D overwrites A's entry.
		int slot = slotOf(appId);
		for (int i = 0; slot < 0 && i < mSlots.length; i++) {
			slot = mSlots[i] == null ? i : slot;
		}
		slot = Math.max(slot, 0);
		mSlots[slot] = appId;
		Intent intent = new Intent(mContext, SCREENS[slot]).putExtra("appid", appId)
				.putExtra("extraData", config.extraData.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (config.path != null) {
			intent.putExtra("path", config.path);
		}
		mContext.startActivity(intent);
		// The handle keeps only the app id and looks up the live screen on every send.
		return new UniMP(appId);
	}

	private int slotOf(String appId) {
		for (int i = 0; i < mSlots.length; i++) {
			// optString gives "" rather than null for a missing appid, so this equals call always
			// has a receiver.
			if (appId.equals(mSlots[i])) {
				return i;
			}
		}
		return -1;
	}

	public boolean showUniMP(String appId) {
		int slot = slotOf(appId);
		if (slot < 0) {
			return false;
		}
		// REORDER_TO_FRONT brings an existing instance of the screen forward in its task instead
		// of stacking a new one.
		mContext.startActivity(new Intent(mContext, SCREENS[slot]).putExtra("appid", appId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		return true;
	}

	public boolean hideUniMP(String appId) {
		DCUniMPActivity screen = mScreens.get(appId);
		// moveTaskToBack(true) moves the whole task holding the screen. The result is false when
		// no screen is registered.
		return screen != null && screen.moveTaskToBack(true);
	}

	public boolean closeUniMP(String appId) {
		DCUniMPActivity screen = mScreens.get(appId);
		if (screen == null) {
			return false;
		}
		// The slot is not freed here; that happens when the screen's onDestroy reaches
		// onScreenDestroyed.
		screen.finish();
		return true;
	}

	public void onScreenCreated(String appId, DCUniMPActivity screen) {
		mScreens.put(appId, screen);
	}

	public void onScreenDestroyed(String appId, DCUniMPActivity screen) {
		// Only the instance currently registered may clear the entry, so a stale screen of the
		// same app being destroyed leaves a newer screen and its slot intact.
		if (mScreens.get(appId) == screen) {
			mScreens.remove(appId);
			int slot = slotOf(appId);
			if (slot >= 0) {
				mSlots[slot] = null;
			}
		}
	}

	/** What a mini program's screen sends through its service. */
	public void onServerCallBack(String type, Bundle data) {
		// A type with no matching callback set is dropped. The event data arrives as the string
		// the page sent.
		if ("uniMPEvent".equals(type) && mEventCallBack != null) {
			// take removes the pending callback, so each id is answered at most once. A null id
			// gives a null callback.
			mEventCallBack.onUniMPEventReceive(data.getString("appid"), data.getString("event"), data.getString("data"),
					DCUniMPJSCallback.take(data.getString("callbackId")));
		} else if ("menuClick".equals(type) && mMenuCallBack != null) {
			mMenuCallBack.onClick(data.getString("appid"), data.getString("id"));
		}
	}

	private class UniMP implements IUniMP {
		private final String mAppId;

		UniMP(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean sendUniMPEvent(String event, Object data) {
			DCUniMPActivity screen = mScreens.get(mAppId);
			// The result is false once the screen is gone, even while a slot still names the app.
			if (screen == null) {
				return false;
			}
			screen.onUniMPEvent(event, data);
			return true;
		}
	}
}
