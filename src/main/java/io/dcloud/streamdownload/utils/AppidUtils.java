/*
 * Builds per-app file paths under a shared storage root laid out as root/apps/<appid>/www,
 * recovers the appid from such a path, and wipes an app's saved preference data. Each path builder
 * refreshes StorageUtils.FILE_ROOT first, so a result reflects the root as it stands at call time.
 */
package io.dcloud.streamdownload.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.PlatformUtil;

public class AppidUtils implements IReflectAble {
	/**
	 * 获取文件的路径
	 */
	public static String getFilePath(String relFilePath,String appid){
		return getWWWFilePathByAppid(appid) + "/" + relFilePath;
	}
	
	public static String getFilePathByUrl(String url,String appid){
		String filePath = "";
		int indexBegin = url.indexOf("/www/");
		if(indexBegin == -1){
			return filePath;
		}
		indexBegin += "/www/".length();
		int indexEnd = url.indexOf("?");
		if(indexEnd == -1){
			filePath = url.substring(indexBegin);
		}else{
			filePath = url.substring(indexBegin,indexEnd);
		}
		
		return getWWWFilePathByAppid(appid) + "/" + filePath;
	}
	
	/**
	 * 根据文件的路径得到appid
	 */
	public static String getAppidByFilepath(String filepath){
		String appid = null;
		String spliter = "/apps/";
		int spliterLength = spliter.length();
		// Returns the text between the first "/apps/" and the first "/www/", so
		// "/root/apps/A/www/index.html" gives "A". Returns null when either marker is absent.
		int indexBegin = filepath.indexOf(spliter);
		if(indexBegin < 0){
			return appid;
		}
		indexBegin += spliterLength;
		int indexEnd = filepath.indexOf("/www/");
		if(indexEnd < 0){
			return appid;
		}
		appid = filepath.substring(indexBegin, indexEnd);
		return appid;
	}
	
	public static String getWWWFilePathByAppid(String appid){
		StorageUtils.initFILE_ROOT();//防止DeviceInfo.sBaseFsRootPath还未赋值
		return StorageUtils.FILE_ROOT + "/apps/" + appid + "/www";
	}
	
	public static String getAppFilePathByAppid(String appid){
		StorageUtils.initFILE_ROOT();//防止DeviceInfo.sBaseFsRootPath还未赋值
		return StorageUtils.FILE_ROOT + "/apps/" + appid;
	}
	
	/**
	 * 清理该应用的所有数据
	 */
	public static void clearData(String sAppid){
		//清理存储的appid
		SharedPreferences pref = PlatformUtil.getOrCreateBundle("pdr");
		String apps = pref.getString("apps", "");
		// The app list is stored as appids joined by "|". The branches remove the id whether it is
		// the whole list, the first entry (dropping "id|") or a later entry (dropping "|id").
		if(!TextUtils.isEmpty(apps) || apps.contains(sAppid)){
			if(apps.indexOf(sAppid)==0){
				if(apps.length()==sAppid.length()){
					apps = apps.replace(sAppid,"");
				}else{
					apps = apps.replace(sAppid+"|","");	
				}
			}else{
				apps = apps.replace("|"+sAppid, "");
			}
			// Besides the updated list, the per-app version and deleted keys are removed, and
			// everything is written with a synchronous commit.
			SharedPreferences.Editor edit = pref.edit();
			edit.remove(sAppid + "_appver");
			edit.remove(sAppid + "deleted");
			edit.putString("apps", apps);
			edit.commit();
		}
		
		//清理"_storages"
		PlatformUtil.clearBundle(sAppid + "_storages");
		// These per-app bundles are cleared whether or not the id was found in the stored list.
		PlatformUtil.clearBundle(sAppid + "_download_dcloud");
		PlatformUtil.clearBundle("point_time_" + sAppid);
		PlatformUtil.clearBundle("oauth_" + sAppid);
	}

}
