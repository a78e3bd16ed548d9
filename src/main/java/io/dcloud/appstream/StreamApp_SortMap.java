/*
 * Keeps two indexed views of app entries: all apps in insertion order, and installed apps in
 * case-insensitive alphabetical order of sSortIndexes. Each view pairs an id list, which gives the
 * index order, with a map from id to node. Inserts update the list and the map together, so the
 * getters that take a position resolve the id from the list and then the node from the map.
 * Installed inserts skip ids that are already present, while all-app inserts do no such check.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class StreamApp_SortMap {
	/**
	 * Created eagerly, unlike the other three collections, so length() and lookups by id work
	 * before any insert.
	 */
	private HashMap<String, AppInfoNode> mAppinfoMap = new HashMap<String, AppInfoNode>();
	private HashMap<String, AppInfoNode> mInstalledMap;
	private ArrayList<String> mInstalledAppArray;
	private ArrayList<String> mAllAppArray;

	@SuppressLint("DefaultLocale")
	public void sortInsert(String sAppid, AppInfoNode appinfo) {

		sortallApp(sAppid, appinfo);

	}

	public String getInstalledAppID(int index) {
		return mInstalledAppArray != null ? mInstalledAppArray.get(index) : null;

	}

	/**
	 * Duplicate ids are ignored, and new ones are placed at their sorted position.
	 */
	public void sortInstalldeData(String sAppid, AppInfoNode appinfo) {
		Log.d("SortMap", "sortInstalldeData-------" + sAppid);

		if (mInstalledAppArray == null) {
			mInstalledAppArray = new ArrayList<String>();
		}
		if (mInstalledMap == null) {
			mInstalledMap = new HashMap<String, AppInfoNode>();
		}
		if (!mInstalledAppArray.contains(sAppid)) {
			Log.d("SortMap", "sortInstalldeData----123123---" + sAppid);
			sortInstalledApp(sAppid, appinfo);

		}
	}

	public void sortInstalldeList() {

		if (mInstalledAppArray != null && mInstalledAppArray.size() > 1) {
		}

	}

	/**
	 * Also marks the node in the all-apps map as uninstalled when the id is listed there.
	 */
	public void deleteInstalldeData(String appid) {
		mInstalledAppArray.remove(appid);
		mInstalledMap.remove(appid);
		// 设置状态
		if (mAllAppArray.contains(appid)) {
			mAppinfoMap.get(appid).nInstallState = AppInfoNode.APPINSTALLSTATE_UNINSTALL;
		}
	}

	public AppInfoNode getObjectAtIndex(int index) {

		if (mAppinfoMap != null) {
			String sAppid = getAppidAtIndex(index);
			if (sAppid != null) {
				return mAppinfoMap.get(sAppid);
			}
		}
		return null;
	}

	public AppInfoNode getInstalledNode(int index) {
		if (mInstalledMap != null) {
			String sAppid = mInstalledAppArray.get(index);
			if (sAppid != null) {
				return mInstalledMap.get(sAppid);
			}
		}
		return null;
	}

	public AppInfoNode getObjectByAppid(String sAppid) {
		return mAppinfoMap != null ? mAppinfoMap.get(sAppid) : null;
	}

	public AppInfoNode getInstalledByAppid(String sAppid) {
		return mInstalledMap != null ? mInstalledMap.get(sAppid) : null;
	}

	/**
	 * Empties all four collections but keeps them allocated.
	 */
	public void clear() {
		if (mAppinfoMap != null) {
			if (mInstalledAppArray != null) {
				mInstalledAppArray.clear();
			}

			if (mAllAppArray != null) {
				mAllAppArray.clear();
			}

			if (mInstalledMap != null) {
				mInstalledMap.clear();
			}

			if (mAppinfoMap != null) {
				mAppinfoMap.clear();
			}
		}
	}

	public int length() {
		return mAppinfoMap != null ? mAppinfoMap.size() : 0;
	}

	public int installedLenght() {
		return mInstalledMap != null ? mInstalledMap.size() : 0;
	}

	/**
	 * The index follows the order of sortInsert calls.
	 */
	public String getAppidAtIndex(int nIndex) {
		return mAllAppArray.get(nIndex);
	}

	private AppInfoNode getObjectAtIndex(ArrayList<String> array, int index) {

		if (array != null && mAppinfoMap != null) {
			String sAppid = array.get(index);
			if (sAppid != null) {
				return mAppinfoMap.get(sAppid);
			}
		}
		return null;
	}

	private void sortInstalledApp(String sAppid, AppInfoNode appinfo) {

		if (mInstalledAppArray == null) {
			mInstalledAppArray = new ArrayList<String>();
		}
		int length = mInstalledAppArray.size();
		if (length == 0) {
			
			addInstalled(mInstalledAppArray, sAppid, appinfo);
		} else {

			// A linear scan stops at the first entry whose key sorts after the new one, so ties go
			// after existing equal keys. For example, with keys a and c, inserting b lands at
			// index 1, while inserting c is appended.
			for (int index = 0; index < length; index++) {

				AppInfoNode appInfoFlag = getInstalledNode(index);
				// 按照字母顺序排序
				String sCurrentNode = appinfo.sSortIndexes;
				String mAppInfoFlag = appInfoFlag.sSortIndexes;
				// Lowercasing makes the order case-insensitive, and toLowerCase uses the default
				// locale, which the DefaultLocale suppression covers.
				sCurrentNode = sCurrentNode.toLowerCase();
				mAppInfoFlag = mAppInfoFlag.toLowerCase();
				int nConpare = sCurrentNode.compareTo(mAppInfoFlag);
				if (nConpare < 0) {
					
					insertInstalled(mInstalledAppArray, index, sAppid, appinfo);
					return;
				}
			}
			
			addInstalled(mInstalledAppArray, sAppid, appinfo);
		}
	}

	private void sortallApp(String sAppid, AppInfoNode appinfo) {
		if (mAllAppArray == null) {
			mAllAppArray = new ArrayList<String>();
		}
		if (mAppinfoMap == null) {
			mAppinfoMap = new HashMap<String, AppInfoNode>();
		}

		add(mAllAppArray, sAppid, appinfo);

	}

	private void insertInstalled(ArrayList<String> array, int nindex,
			String sAppid, AppInfoNode appinfo) {
		// 排序插入;
		mInstalledMap.put(sAppid, appinfo);
		array.add(nindex, sAppid);
	}

	/**
	 * There is no duplicate check: adding an id again replaces its map entry but appends a second
	 * list entry, so length() can be smaller than the list.
	 */
	private void add(ArrayList<String> array, String sAppid, AppInfoNode appinfo) {
		mAppinfoMap.put(sAppid, appinfo);
		array.add(sAppid);
	}

	private void addInstalled(ArrayList<String> array, String sAppid,
			AppInfoNode appinfo) {
		mInstalledMap.put(sAppid, appinfo);
		array.add(sAppid);
	}

}
