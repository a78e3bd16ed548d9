/*
 * Keeps the local catalogue of stream apps and launches them. The catalogue is read from
 * streamAppList.info under the root path when the manager is built, and written back after
 * changes. sortAppInfoList parses the stored JSON into mSortAppList, which holds all entries plus
 * an installed list that sits under the "Installeds" key. matchAppListAndLocalInfo turns the map
 * back into that same JSON shape for saving or merging server updates. The constructor sets the
 * static handle and context, so getInstance returns the most recently built manager. Most list
 * work runs only while StreamAppMainActivity.bHasAppList is true; otherwise nothing is loaded or
 * saved.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppManager {
	
	/**
	 * Holds every app node plus a separate installed list; it stays null until sortAppInfoList
	 * first runs, which is why the getters below fall back to 0 or null.
	 */
	private StreamApp_SortMap mSortAppList = null;
	
	/**
	 * Created lazily by needUpdata; every call that finds a newer version appends the appid again,
	 * so it can hold duplicates.
	 */
	private ArrayList<String> sUpdataAppidList = null;
	
	private String mAppRootPath;
	private static StreamAppManager mManagerHandle;
	/**
	 * Static so the static helpers and the background paths share the activity used for intents,
	 * broadcasts and applist_fresh callbacks.
	 */
	private static StreamAppMainActivity mCurrentContext;
	//全局变量，用来在流应用目录中标记当前启动的流应用。
	public static String mCurrentStartAppid;
	/**
	 * Built in the constructor by joining the root path and the file name with no separator, so
	 * the root path must already end with one.
	 */
	private String mLocalAppInfofilePath = "";
	/**
	 * Top-level key of the snapshot JSON that holds the installed sub-object; parsing routes it to
	 * sortInstalledList instead of treating it as an appid.
	 */
	private String mInstalledKey = "Installeds";
	
	private Timer saveDataTimer;
	
	/**
	 * The path fields must be set before initLocalAppsInfo reads the file, and the handle is
	 * published only after loading, so getInstance on this thread sees a filled list.
	 */
	StreamAppManager(StreamAppMainActivity AppContext,String sAppRootPath){
		mAppRootPath = sAppRootPath;
		mCurrentContext = AppContext;
		mLocalAppInfofilePath = mAppRootPath+"streamAppList.info";
		initLocalAppsInfo();
		mManagerHandle = this;
	}
	
	public static StreamAppManager getInstance(){
		return mManagerHandle;
	}
	public int getAllApplicationCount(){
		return mSortAppList!=null?mSortAppList.length():0;
	}
	public AppInfoNode getAppInfoByAppid(String sAppid){
		return mSortAppList!=null?mSortAppList.getObjectByAppid(sAppid):null;
	}
	public AppInfoNode getAppInstalledByAppid(String sAppid){
		return mSortAppList!=null?mSortAppList.getInstalledByAppid(sAppid):null;
	}
	public String getAppIDByIndex(int nIndex){
		return mSortAppList!=null?mSortAppList.getAppidAtIndex(nIndex):null;
	}
	public int getInstalledCount(){
		return mSortAppList!=null?mSortAppList.installedLenght():0;
	}
	public String getInstalledAppID(int index){
		return mSortAppList!=null?mSortAppList.getInstalledAppID(index):null;
	}
	/**
	 * Only reorders the installed list in place; nothing is saved until a later save call.
	 */
	public void shortInstalledList(){
		if(mSortAppList!=null){
			mSortAppList.sortInstalldeList();
		}
	}
	/**
	 * 通过一个appid删除一个安装应用，不会删除文件
	 * @param appid
	 */
	public void deleteInstalledAppID(String appid){
		// Removes the entry from the installed list only, then rewrites the whole info file;
		// unlike the getters there is no null check, so the list must already be loaded.
		mSortAppList.deleteInstalldeData(appid);
		SaveLoaclAppInfoStorage();
	}
	public String getAppNameByAppid(String sAppid){
		AppInfoNode appInfo = getAppInfoByAppid(sAppid);
		return appInfo!=null?appInfo.sAppName:null;
	}
	public static String getAppSplashByAppid(String sAppid){
		return CheckSplashFilePath(sAppid);
	}
	/**
	 * Returns the splash path only when that png exists, otherwise null. It is rooted at
	 * STREAMAPP_KEY_ROOTPATH, not at mAppRootPath.
	 */
	private static String CheckSplashFilePath(String sAppid){
		String sIconPath = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+sAppid+".png";
		
		File hFileHandle = new File(sIconPath);
		if(!hFileHandle.exists()){
			sIconPath = null;
		}
		return sIconPath;
	}
	public void saveCurrentAppData(){
		SaveLoaclAppInfoStorage();
	}
	/**
	 * Moves the given file to splash/<appid>.png, replacing any earlier splash, and creates the
	 * folder when no splash exists yet.
	 */
	public static void SaveAppSplashFiles(String sAppid,String splashFile){
		String sFolderPath = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/";
		String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+sAppid+".png";
		File hDestFileHandle = new File(sDestIconPath);
		if(hDestFileHandle.exists()){
			hDestFileHandle.delete();
		}else{
			//创建图标保存目录
			File hFoder = new File(sFolderPath);
			if(!hFoder.exists()){
				hFoder.mkdirs();
			}
		}
		
		//move此splash到图标路径
		File hSrcFileHandle = new File(splashFile);
		if(hSrcFileHandle.exists()){
			try {
				// Copy then delete acts as a move; if the copy throws, the delete is skipped and
				// the source file stays where it was.
				DHFile.copyFile(splashFile, sDestIconPath);
				DHFile.deleteFile(splashFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Deletes only the splash image; the app directory and catalogue entry are untouched.
	 */
	public static void removeAppSplash(String sAppid){
		String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+sAppid+".png";
		File hSplashFile = new File(sDestIconPath);
		if(hSplashFile.exists()){
			hSplashFile.delete();
		}
	}
	/**
	 * Uses the local entry when there is one; otherwise it fetches the detail from the server and
	 * adds it to the installed list. It returns false when the fetch fails or the detail does not
	 * parse, and true otherwise.
	 */
	public boolean saveAppInfoAndStart(final String appid,boolean StartNow,boolean justDownload){
		AppInfoNode appInfo = getAppInfoByAppid(appid);
		if(appInfo==null){//本地没有该应用信息时，从服务器获取
			try {
				// Any failure here, from the network to an unparsable body, leaves appInfo null,
				// so the method returns false below without launching.
				byte[] bs = NetTool.httpGetThrows("http://stream.appstream.example/apps/detail?appid="+appid);
				// The raw body goes through stringToUnicode before parsing, matching how the
				// stored file is decoded in initLocalAppsInfo.
				String data = StreamAppUtil.stringToUnicode(new String(bs));
				appInfo = createAppInfoNode(appid, data);
				if(appInfo!=null){
					mSortAppList.sortInstalldeData(appid, appInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(appInfo==null){
				return false;
			}
		}
		// The launch happens before the state change below, so the launched activity runs while
		// the entry still reads DOWNLOADING.
		if(StartNow){
			startStreamApp(appInfo,justDownload);
		}
		// Only DOWNLOADING triggers the save and the registration. Moving the entry to INSTALLED
		// makes a repeat call skip this block.
		if(appInfo.nInstallState==AppInfoNode.APPINSTALLSTATE_DOWNLOADING) {
			Log.d("streamdev", "saveAppInfoAndStart---" + appid);
			// Setting sLocalVersion to sVersion makes needUpdata return false for this app
			// afterwards. For example, with both at "2.0", compareTo gives 0, which is not below
			// 0.
			appInfo.nInstallState = AppInfoNode.APPINSTALLSTATE_INSTALLED;
			appInfo.startTime = System.currentTimeMillis();
			appInfo.sLocalVersion = appInfo.sVersion;
			SaveLoaclAppInfoStorage();
			//注册app
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isRegisterSucceed = (Boolean) InvokeExecutorHelper.QHPushHelper.invoke("registerApp", appid,false);
				}
			}).start();
		}
		return true;
	}
	
	/**
	 * Returns null when there is no app list, which makes SaveLoaclAppInfoStorage return false.
	 * Each call also refreshes the list UI through applist_fresh.
	 */
	private JSONObject matchAppListAndLocalInfo(){
		JSONObject jObjectTmp = null;
		
		if(!StreamAppMainActivity.bHasAppList){
			return null;
		}
		Log.v("StreamApp", "matchAppListAndLocalInfo");
		jObjectTmp = new JSONObject();
		// jObjectTmp was just created, so only a null mSortAppList takes this branch, which
		// returns an empty object.
		if(jObjectTmp==null||mSortAppList==null){
			mCurrentContext.applist_fresh();
			return jObjectTmp;
		}
		try{
			int nLength = mSortAppList.length();
			for(int index=0;index < nLength;index++){
				AppInfoNode appinfoNoe = mSortAppList.getObjectAtIndex(index);
				// INSTALLED entries are copied into the installed list as a side effect of
				// building the snapshot.
				if(appinfoNoe.nInstallState==AppInfoNode.APPINSTALLSTATE_INSTALLED){
					//将已安装的移入安装队列
					mSortAppList.sortInstalldeData(appinfoNoe.sAppid, appinfoNoe);
				}
				JSONObject newItem = new JSONObject();
				jObjectTmp.put(appinfoNoe.sAppid, newItem);
				newItem.put("id", appinfoNoe.sAppid);
				newItem.put("name", appinfoNoe.sAppName);
				newItem.put("summary", appinfoNoe.sAppSummary);
				newItem.put("version", appinfoNoe.sVersion);
				newItem.put("url", appinfoNoe.sAppUrl);
				newItem.put("InstallState", appinfoNoe.nInstallState);
				newItem.put("installdata", appinfoNoe.startTime);
				newItem.put("runtimes", appinfoNoe.lAppRunTimes);
				newItem.put("StoreUp", appinfoNoe.bIsStoreUp);
				newItem.put("LastRunDate", appinfoNoe.slastRunDate);
				newItem.put("sortindex", appinfoNoe.sSortIndexes);
				newItem.put("size", appinfoNoe.lApplicationSize);
				// "0" stands in for a missing local version, so needUpdata compares against "0"
				// for apps never installed.
				if(appinfoNoe.sLocalVersion!=null){
					newItem.put("localVersion", appinfoNoe.sLocalVersion);
				}else{
					newItem.put("localVersion", "0");
				}
				
			}
			// Second pass: the installed list is written under the "Installeds" key in the same
			// field layout, so sortInstalledList can read it back.
			int installedSize = mSortAppList.installedLenght();
			Log.d("streamdev", "matchAppListAndLocalInfo--installedSize"+installedSize);
			JSONObject InstallJs = new JSONObject();
			for(int index = 0; index < installedSize;index++){
				AppInfoNode appinfoNoe = mSortAppList.getInstalledNode(index);
				JSONObject newItem = new JSONObject();
				InstallJs.put(appinfoNoe.sAppid, newItem);
				newItem.put("id", appinfoNoe.sAppid);
				newItem.put("name", appinfoNoe.sAppName);
				newItem.put("summary", appinfoNoe.sAppSummary);
				newItem.put("version", appinfoNoe.sVersion);
				newItem.put("url", appinfoNoe.sAppUrl);
				newItem.put("InstallState", appinfoNoe.nInstallState);
				newItem.put("installdata", appinfoNoe.startTime);
				newItem.put("runtimes", appinfoNoe.lAppRunTimes);
				newItem.put("StoreUp", appinfoNoe.bIsStoreUp);
				newItem.put("LastRunDate", appinfoNoe.slastRunDate);
				newItem.put("sortindex", appinfoNoe.sSortIndexes);
				newItem.put("size", appinfoNoe.lApplicationSize);
				if(appinfoNoe.sLocalVersion!=null){
					newItem.put("localVersion", appinfoNoe.sLocalVersion);
				}else{
					newItem.put("localVersion", "0");
				}
			}
			
			jObjectTmp.put(mInstalledKey, InstallJs);
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// The refresh runs even after a JSON failure, so the UI reloads from whatever the map
		// holds.
		mCurrentContext.applist_fresh();
		return jObjectTmp;
	}
	
	/**===================================================================
	 * 方法描述：startStreamappSplash-启动Streamapp的Splash
	 * @param sAppid对应的app的id，用于读取app图标等。
	 * @return：返回true；
	 * **/	
	public boolean startStreamappSplash(String sAppid,String sAppName, String sExtern,boolean isFromShortCut){
		
		// Always returns true; the launch itself is fire-and-forget.
		startWebappSplash(sAppid, sAppName, sExtern,isFromShortCut);
		return true;
	}
	
	/**===================================================================
	 * 方法描述：startStreamAppByID-启动Streamapp
	 * @param sAppid对应的app的id，用于读取app数据。
	 * @return：返回true；
	 * **/	
	public boolean startStreamAppByID(final String sAppid,boolean  isfirstRun,boolean justDownload){
		// Only a first run registers the app, on its own thread, so the activity launch below is
		// not delayed by the registration.
		if(isfirstRun){
			StreamAppUtil.printTimeLine("Reg QH Push Th Start:"+sAppid);
			new Thread(new Runnable() {
				@Override
				public void run() {
					StreamAppUtil.printTimeLine("Reg QH Push:"+sAppid);
					boolean isRegisterSucceed = (Boolean) InvokeExecutorHelper.QHPushHelper.invoke("registerApp", sAppid,false);
					StreamAppUtil.printTimeLine("Reg QH Push Statue:"+isRegisterSucceed);
				}
			}).start();
		}
		startWebAppActivity(sAppid,justDownload);
		return true;
	}
	/**
	 * The run count is raised after the launch intent is sent and lives only in memory until the
	 * next save. mCurrentStartAppid is cleared on every call.
	 */
	public boolean startStreamApp(AppInfoNode Appinfo,boolean justDownload){
		Log.d("StreamApp", "startStreamApp Appinfo="+Appinfo.sAppid);
		startWebAppActivity(Appinfo.sAppid,justDownload);
		Appinfo.lAppRunTimes=Appinfo.lAppRunTimes+1;
		mCurrentStartAppid = null;
		return true;
	}
	
	/**===================================================================
	 * 方法描述：renameInstalledApplication-卸载重新安装删除文件时，重命名
	 * @param sAppid对应的app的id，用于读取app数据。
	 * @return：返回String，sNewName即目录名；返回null，失败；
	 * **/	
	public String renameInstalledApplication(String sAppid){
		// Deletes the splash under mAppRootPath, then renames apps/<appid> to the appid
		// immediately followed by a yyyy-MM-dd-HH.mm.ss timestamp with no separator. It returns
		// the new path, or null when the rename fails, for example when the directory does not
		// exist.
		String sNewName = null;
		
		String sSplashPath = mAppRootPath + "splash/" +sAppid+".png";
		DHFile.delete(sSplashPath);
		Date curDate =  new Date(System.currentTimeMillis());
		
		String sData = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(curDate);  
		String sAppPath = mAppRootPath + "apps/" +sAppid;
		String sNewPath = mAppRootPath + "apps/" + sAppid + sData;
		File hFileHandle = new File(sAppPath);
		if(hFileHandle!=null){
			File hNewFileName = new File(sNewPath);
			if(hFileHandle.renameTo(hNewFileName)){
				sNewName = sNewPath;
			}		
		}
		return sNewName;
	}
	
	/**===================================================================
	 * 方法描述：removeInstalledApplication-删除指定loaclPath的安装包
	 * @param sAppPath对应的app的本地路径。
	 * @return：返回true；
	 * **/	
	public boolean removeInstalledApplication(final String sAppPath){
		// Deletion runs on a new thread and the method returns true at once, so callers learn
		// nothing about whether the files were removed.
		new Thread(){
			@Override
			public void run() {
				DHFile.delete(sAppPath);
			}
		}.start();
		return true;
	}
	/**
	 * Rebuilds the map from its own snapshot. Because matchAppListAndLocalInfo copies INSTALLED
	 * entries into the installed list, the reparse carries them over. The save waits 500 ms on a
	 * one-shot timer that cancels itself after writing.
	 */
	public void resortAppList(){
		JSONObject tmpObject = matchAppListAndLocalInfo();
		sortAppInfoList(tmpObject);
		final Timer saveDataTimer = new Timer();
		saveDataTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				saveCurrentAppData();
				saveDataTimer.cancel();
			}
		}, 500);
		
	}
	
	/**
	 * Starts from a copy of the current activity's intent, so its extras and data carry over. A
	 * default data URI is added only when none is present. setFlags replaces any flags the copied
	 * intent had with NEW_TASK.
	 */
	private Intent createWebAppIntent(String activityName, String appid, String splashPath) {
		Intent action = new Intent(mCurrentContext.getIntent());
		action.setClassName(mCurrentContext, activityName);
		if(action.getData()==null){
			Uri content_url = Uri.parse("http://update.appstream.example/apps/"+appid);	
			action.setData(content_url);
		}
		action.putExtra("appid", appid);
		String appName = getAppNameByAppid(appid);
		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("name", appName);
		}
		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		action.putExtra("app_splash_path",splashPath); 
		
		String iconpath = StorageUtils.getAppIconPath(mCurrentContext, appid);
		action.putExtra("app_icon", iconpath);
		return action;
	}
	
	/**
	 * The inner intent must match the one used when the shortcut was created for the launcher to
	 * find it. That is why the target class follows bHasAppList in the same way, and the appid and
	 * data URI are set the same way.
	 */
	public boolean removeShortcutFromDeskTop(String mSAppid,String mSappname){
		Intent shortcut=new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mSappname);
		shortcut.putExtra("duplicate",false);
		
		Intent shortcutIntent = new Intent();
		if(StreamAppMainActivity.bHasAppList){
			shortcutIntent.setClassName(mCurrentContext, mCurrentContext.getClass().getName());
		}else{
			shortcutIntent.setClassName("io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity");
		}
		shortcutIntent.putExtra("appid", mSAppid);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri content_url = Uri.parse("http://update.appstream.example/apps/"+mSAppid);	
		shortcutIntent.setData(content_url);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);	
		mCurrentContext.sendBroadcast(shortcut);
		return true;
	}
	/**
	 * Clears the map and rebuilds it from the given JSON. Any entry that throws, such as one
	 * without an integer InstallState, is dropped silently by the empty catch. The "Installeds"
	 * key goes to sortInstalledList instead.
	 */
	private void sortAppInfoList(JSONObject jsonLocalAppinfo){
		if(!StreamAppMainActivity.bHasAppList){
			return;
		}
		if(mSortAppList==null){
			mSortAppList = new StreamApp_SortMap();
		}
		if(mSortAppList.length()>0){
			mSortAppList.clear();
		}
		Iterator<String> AllKeys = jsonLocalAppinfo.keys();
		while(AllKeys.hasNext()){
			String pAppid = AllKeys.next();
			try {
				if(!pAppid.equals(mInstalledKey)){
					JSONObject UpdataItem = jsonLocalAppinfo.getJSONObject(pAppid);
					if (UpdataItem!=null) {
						AppInfoNode tmpInfoNode = new AppInfoNode();
						tmpInfoNode.sAppid = pAppid;
						tmpInfoNode.sAppName = UpdataItem.optString("name");
						tmpInfoNode.sAppSummary = UpdataItem.optString("summary");
						tmpInfoNode.sVersion = UpdataItem.optString("version");
						tmpInfoNode.sAppUrl = UpdataItem.optString("url");
						tmpInfoNode.nInstallState = UpdataItem.getInt("InstallState");
						tmpInfoNode.bIsStoreUp = UpdataItem.optBoolean("StoreUp");
						// A stored "null" string or missing value makes optLong fall back to 0,
						// which is what new entries written by UpdataLoaclAppListByJson get.
						tmpInfoNode.startTime = UpdataItem.optLong("installdata");
						tmpInfoNode.lAppRunTimes = UpdataItem.optLong("runtimes");
						tmpInfoNode.slastRunDate = UpdataItem.optString("LastRunDate");
						tmpInfoNode.sSortIndexes = UpdataItem.optString("sortindex");
						tmpInfoNode.sLocalVersion = UpdataItem.optString("localVersion");
						tmpInfoNode.lApplicationSize = UpdataItem.optLong("size");
						mSortAppList.sortInsert(pAppid, tmpInfoNode);
					}
				}else{
					JSONObject installJS = jsonLocalAppinfo.getJSONObject(mInstalledKey);
					sortInstalledList(installJS);
				}
			}catch (Exception e) {
			}
		}
	}
	/**
	 * Unlike the main list, size is read with getLong, so an installed entry without a numeric
	 * size throws, is printed, and is skipped.
	 */
	private void sortInstalledList(JSONObject installJS){
		Iterator<String> AllKeys = installJS.keys();
		while(AllKeys.hasNext()){
			String pAppid = AllKeys.next();
			try {
				JSONObject installItem = installJS.getJSONObject(pAppid);
				if (installItem!=null) {
					AppInfoNode tmpInfoNode = new AppInfoNode();
					tmpInfoNode.sAppid = pAppid;
					tmpInfoNode.sAppName = installItem.optString("name");
					tmpInfoNode.sAppSummary = installItem.optString("summary");
					tmpInfoNode.sVersion = installItem.optString("version");
					tmpInfoNode.sAppUrl = installItem.optString("url");
					tmpInfoNode.nInstallState = installItem.getInt("InstallState");
					tmpInfoNode.bIsStoreUp = installItem.optBoolean("StoreUp");
					tmpInfoNode.startTime = installItem.optLong("installdata");
					tmpInfoNode.lAppRunTimes = installItem.optLong("runtimes");
					tmpInfoNode.slastRunDate = installItem.optString("LastRunDate");
					tmpInfoNode.sSortIndexes = installItem.optString("sortindex");
					tmpInfoNode.sLocalVersion = installItem.optString("localVersion");
					tmpInfoNode.lApplicationSize = installItem.getLong("size");
					mSortAppList.sortInstalldeData(pAppid, tmpInfoNode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
		
	
	/**
	 * Fills a node from the server detail but reads neither url nor InstallState, so the state
	 * keeps AppInfoNode's default. It returns null only when msg is not valid JSON.
	 */
	private AppInfoNode createAppInfoNode(String appid,String msg){
		JSONObject installItem;
		AppInfoNode tmpInfoNode = null;
		try {
			installItem = new JSONObject(msg);
			tmpInfoNode = new AppInfoNode();
			tmpInfoNode.sAppid = appid;
			tmpInfoNode.sAppName = installItem.optString("name");
			tmpInfoNode.sAppSummary = installItem.optString("summary");
			tmpInfoNode.sVersion = installItem.optString("version");
			tmpInfoNode.bIsStoreUp = installItem.optBoolean("StoreUp");
			tmpInfoNode.startTime = installItem.optLong("installdata");
			tmpInfoNode.lAppRunTimes = installItem.optLong("runtimes");
			tmpInfoNode.slastRunDate = installItem.optString("LastRunDate");
			tmpInfoNode.sSortIndexes = installItem.optString("sortindex");
			tmpInfoNode.sLocalVersion = installItem.optString("localVersion");
			tmpInfoNode.lApplicationSize = installItem.optLong("size");
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmpInfoNode;
	}
	
	/**
	 * Merges server data into the current snapshot. For an existing appid, only name, summary,
	 * version, url, sortindex and size are replaced, so local state survives. For example, an app
	 * run 5 times keeps runtimes 5 while its version changes.
	 */
	public boolean UpdataLoaclAppListByJson(String pString){
		if(!StreamAppMainActivity.bHasAppList){
			return false;
		}
		try {
			String pUpdataString = StreamAppUtil.stringToUnicode(pString);
			JSONObject updataJson = new JSONObject(pUpdataString);
			if(updataJson!=null){
				Iterator<String> AllKeys = updataJson.keys();
				JSONObject mJsonFlag;
				if(mSortAppList==null){
					// With no list yet, the merge starts from an empty object, so every server
					// entry becomes a new one.
					mJsonFlag = new JSONObject();
				}else{
					mJsonFlag = matchAppListAndLocalInfo();
				}
				while(AllKeys.hasNext()){
					String pAppid = AllKeys.next();
					if(!pAppid.equals(mInstalledKey)){
						JSONObject UpdataItem = updataJson.getJSONObject(pAppid);
						JSONObject newItem;
						try {
							newItem = mJsonFlag.getJSONObject(pAppid);
						} catch (JSONException e) {//本地还没有该应用的数据时，新建一条
							// New entries start with InstallState 0, not stored up, zero runs and
							// localVersion "0". The "null" strings later read back as 0 or as that
							// text.
							newItem = new JSONObject();
							mJsonFlag.put(pAppid, newItem);
							newItem.put("id", pAppid);
							newItem.put("InstallState", 0);
							newItem.put("StoreUp", false);
							newItem.put("installdata", "null");
							newItem.put("runtimes", 0);
							newItem.put("LastRunDate", "null");
							newItem.put("localVersion", "0");
						}
						newItem.put("name", UpdataItem.optString("name"));
						newItem.put("summary", UpdataItem.optString("summary"));
						newItem.put("version", UpdataItem.optString("version"));
						newItem.put("url", UpdataItem.optString("url"));
						newItem.put("sortindex", UpdataItem.optString("sortindex"));
						newItem.put("size", UpdataItem.optString("size"));
					}
				}
				// Order matters: the merged JSON is parsed into the map first, and only then
				// saved, which builds a fresh snapshot from the map before the UI refresh.
				sortAppInfoList(mJsonFlag);
				SaveLoaclAppInfoStorage();
				mCurrentContext.applist_fresh();
				return true;
			}
			
		} catch (JSONException e) {
			// Invalid JSON returns false and leaves the map and the file unchanged.
			return false;
		}		
		return false;
	}
	/**
	 * Same launch as startWebAppActivity, but it marks the splash scene (has_stream_splash true)
	 * and passes the caller's name and extern string. It does not pass just_download.
	 */
	private void startWebappSplash(String sAppID,String sAppName, String sAppExtern,boolean isFromShortCut){
		Intent action = createWebAppIntent("io.dcloud.WebAppActivity", sAppID, getAppSplashByAppid(sAppID));
		if (!TextUtils.isEmpty(sAppName)) {
			action.putExtra("app_name", sAppName);
			action.putExtra("name", sAppName);
		}
		if (sAppExtern != null) {
			action.putExtra("app_extern", sAppExtern);
		}
		String short_cut_class_name = mCurrentContext.getClass().getName();
		if(BaseInfo.isForQihooHelper(mCurrentContext)){
			short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
		}
		action.putExtra("short_cut_class_name", short_cut_class_name);
		
		//has_stream_splash	有splash的启动场景标记
		//is_stream_app	流应用标记
		
		action.putExtra("has_stream_splash", true);
		action.putExtra("is_stream_app", true);	
		
		mCurrentContext.startActivity(action);
		// Passing 0 for both animations suppresses the transition, so the splash appears without
		// an animation.
		mCurrentContext.overridePendingTransition(0, 0);
	}
	
	/**
	 * Plain launch without a splash scene. The name comes from the catalogue, and just_download
	 * tells the target whether to only download and install.
	 */
	private void startWebAppActivity(String mSAppid, boolean justDownload) {
		String className ="io.dcloud.WebAppActivity";
		Intent action = createWebAppIntent(className, mSAppid, getAppSplashByAppid(mSAppid));
		String appName = getAppNameByAppid(mSAppid);
		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("name", appName);
		}
		String short_cut_class_name = mCurrentContext.getClass().getName();
		if(BaseInfo.isForQihooHelper(mCurrentContext)){
			short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
		}
		action.putExtra("short_cut_class_name", short_cut_class_name);
		action.putExtra("just_download", justDownload);
		
		//just_download	只下载安装，不启动
		//has_stream_splash	有splash的启动场景标记
		//is_stream_app	流应用标记
		action.putExtra("has_stream_splash", false);
		action.putExtra("is_stream_app", true);
		mCurrentContext.startActivity(action);
		mCurrentContext.overridePendingTransition(0, 0);
	}
	
	/**
	 * A missing file yields null and leaves the map unset, so a first run starts with an empty
	 * catalogue.
	 */
	private void initLocalAppsInfo(){
		
		String AppInfo = ReadLoaclAppInfoStoreage();
		AppInfo = StreamAppUtil.stringToUnicode(AppInfo);
		if(AppInfo!=null){
			try {
				JSONObject mLocalAppinfo = new JSONObject(AppInfo);
				sortAppInfoList(mLocalAppinfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rewrites the whole file from a fresh snapshot each time, creating the root directory and
	 * file first if needed. The result reports only whether a snapshot was built: I/O exceptions
	 * are printed and still return true.
	 */
	private boolean SaveLoaclAppInfoStorage(){
		JSONObject jsObj = matchAppListAndLocalInfo();
		if(jsObj!=null){
			FileOutputStream fsave;
			String pStorageJsonString = jsObj.toString();
			try {
				File hFileHandle = new File(mLocalAppInfofilePath);
				if(!hFileHandle.exists()){
					File destDir = new File(mAppRootPath);
					if(!destDir.exists()){
						destDir.mkdirs();
					}
					hFileHandle.createNewFile();
				}
				fsave = new FileOutputStream(hFileHandle);
				if(fsave!=null){
					byte[] buffer = pStorageJsonString.getBytes();
					fsave.write(buffer);	
					fsave.close();		
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the file in one go, sized by available(), and decodes it as UTF-8. It returns null
	 * when the file is missing or reading throws.
	 */
	private String ReadLoaclAppInfoStoreage(){
		// 打开文件
		try{  
			File f = new File(mLocalAppInfofilePath);
			  if(f.exists()){
			    FileInputStream fin = new FileInputStream(mLocalAppInfofilePath);  
				int length = fin.available();  
				byte [] buffer = new byte[length];  
				fin.read(buffer);       
				String res = EncodingUtils.getString(buffer, "UTF-8");
				fin.close();     
				return res;
			  }
		}
		catch(Exception e){  
			e.printStackTrace();  
		}
		return null;
	}
	
	/**
	 * Compares version strings character by character, not numerically. For example, a local "0"
	 * against "1.0" gives a negative result, so the app is flagged for update and its appid is
	 * recorded.
	 */
	public boolean needUpdata(String sAppid){
		AppInfoNode pAppinfo = getAppInfoByAppid(sAppid);
		boolean bUpdataFlag = false;
		
		if(pAppinfo.sLocalVersion.compareTo(pAppinfo.sVersion)< 0){
			if(sUpdataAppidList==null){
				sUpdataAppidList = new ArrayList<String>();
			}
			sUpdataAppidList.add(sAppid);
			bUpdataFlag = true;
		}
		return bUpdataFlag;
	}
	/**
	 * Delegates to the activity, and does nothing when no context has been set yet.
	 */
	public void startApplicationUnStoreup(String appid){
		if(mCurrentContext!=null){
			mCurrentContext.startApplicationUnStoreup(appid);;
		}
	}
}
