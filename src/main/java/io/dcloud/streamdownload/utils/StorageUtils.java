/*
 * Storage helpers for stream apps. They cover a root path derived from DeviceInfo.sBaseFsRootPath,
 * completion marker files inside resource folders, external storage state and free space,
 * recursive deletion, and the paths or URLs for an app's splash image, icon, manifest and root
 * folder. FILE_ROOT is a public static that AppidUtils refreshes through initFILE_ROOT before each
 * use.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.IOException;

public class StorageUtils implements IReflectAble {
	/**
	 * Holds the base path minus its last character, so "/x/y/" becomes "/x/y", or an empty string
	 * when the base path is null. It is computed at class load, so it stays empty until
	 * initFILE_ROOT runs after DeviceInfo has been filled.
	 */
	public static String FILE_ROOT = DeviceInfo.sBaseFsRootPath != null?DeviceInfo.sBaseFsRootPath.substring(0, DeviceInfo.sBaseFsRootPath.length() - 1):"";
	
	/**
	 * Recomputes FILE_ROOT by the same rule, so callers see the base path as it is now.
	 */
	public static void initFILE_ROOT(){
		StorageUtils.FILE_ROOT = DeviceInfo.sBaseFsRootPath != null?DeviceInfo.sBaseFsRootPath.substring(0, DeviceInfo.sBaseFsRootPath.length() - 1):"";
		
	}
	/**
	* 判断文件是否存在
	* 
	* @param filePath
	*            <p>
	*            文件路径
	* @return boolean <p>
	*         true 存在<br>
	*         false 不存在
	*/
	public static boolean checkFileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * 验证该资源文件夹是否资源写入完整
	 * 通过一个标记文件flag_complete.flag的存在与否可以判断
	 * @return boolean
	 * true 资源写入完整
	 * false 资源写入不完整
	 */
	public static boolean checkDirResourceComplete(String dir) {
		// A folder counts as complete only because the flag file exists; its other contents are
		// not checked.
		String completeFlagFilePath = dir + "/" + FLAG_RESOURCES_COMPLETE_FLAG;
		File completeFlagFile = new File(completeFlagFilePath);
		return completeFlagFile.exists();
	}
	
	/**
	 * 在该资源文件夹下创建标记文件flag_complete.flag，表示资源写入完整
	 */
	public static void putDirResourceCompleteFile(String dir) {
		String completeFlagFilePath = dir + "/" + FLAG_RESOURCES_COMPLETE_FLAG;
		File completeFlagFile = new File(completeFlagFilePath);
		try {
			// createNewFile returns false without error when the flag already exists, so repeated
			// calls leave one flag file. An IOException, such as one caused by a missing folder,
			// is only printed.
			completeFlagFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//判断SDCARD是否可用
	public static boolean isSdCardWrittenable() {
		//获得系统当前的状态
		String status = Environment.getExternalStorageState();
		//处于挂载状态说明磁盘可用（也可以用是否是mounted来做判断）
		if(status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}else{
			return false;
		}
	}
	/*
	**获取sdcard上可用空间
	 */
	public static long getAvailableStorage() {
		// Returns 0 both when storage is not mounted and when StatFs throws, so callers cannot
		// tell a failure from a full volume. The block count times block size is computed in long
		// to avoid int overflow.
		boolean ishavesdcard = "mounted".equalsIgnoreCase(Environment.getExternalStorageState());
		long size = 0L;
		if(ishavesdcard) {
			String storageDirectory;
			storageDirectory = Environment.getExternalStorageDirectory().toString();
		
			try {
				StatFs stat = new StatFs(storageDirectory);
				size = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
			} catch (RuntimeException e) {
			}
		}
		return size;
	}
	/**
	 * 需要的空间是否可用
	 */
	public static boolean checkAvailableStorage() {
		// Available sdcard space in bytes.
		long mTotalSize = getAvailableStorage();
		// The threshold is 10 * 1048576 = 10,485,760 bytes. Anything below it, including the 0
		// returned on failure, reports too little space.
		int LOW_STORAGE_THRESHOLD = 10 * 1048576; // = 10MB

		if (mTotalSize < LOW_STORAGE_THRESHOLD)
			return false;
		return true;
	}
	
	public static final String FLAG_RESOURCES_COMPLETE_FLAG = "flag_complete.flag";
	//最小剩余空间，10m
	private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024;
	/*
	**判断SDCARD是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
	 */
	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 删除文件夹下的文件以及文件夹
	 */
	public static boolean delete(File path){  
        boolean result = true;  
        if(path.exists()){  
            if(path.isDirectory()){  
                // Children are deleted first because File.delete fails on a non-empty folder.
                // result ANDs every step, so one failure makes the whole call false while the
                // remaining deletions are still attempted.
                for(File child : path.listFiles()){  
                    result &= delete(child);  
                }  
                result &= path.delete(); // Delete empty directory.  
            }  
            if(path.isFile()){  
                result &= path.delete();  
            }  
            if(!result){  
                Log.e(null, "Delete failed;");  
            }  
        }else{  
            // A missing path is reported as a failure, not as already deleted.
            Log.e(null, "File does not exist.");  
            result = false;  
        }  
        return result;  
    }
	
	/**
	 * 根据流应用Appid获取Splash所在位置
	 */
	public static String getAppSplashByAppid(String sAppid){
		return CheckSplashFilePath(sAppid);
	}
	
	/**
	 * 检查流应用的闪屏文件是否存在，不存在返回null
	 */
	private static String CheckSplashFilePath(String sAppid){
		// The path is STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png".
		String sIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid + ".png";
		File hFileHandle = new File(sIconPath);
		if(!hFileHandle.exists()){
			sIconPath = null;
		}
		return sIconPath;
	}
	
	/**
	 * 根据appid加载流应用图标，返回其在磁盘缓存中的路径
	 */
	public static String getAppIconPath(Activity act, String sAppid){
		// Loads the icon synchronously on the calling thread so it lands in the image loader's
		// disc cache, then returns that cached file's path. The width parameter is the screen
		// width in pixels.
		String url = "http://collect.vendor.example/resource/icon?appid=" + sAppid + "&width=" + act.getResources().getDisplayMetrics().widthPixels;
		ImageLoader.getInstance().loadImageSync(url);
		return ImageLoader.getInstance().getDiscCache().get(url).getPath();
	}
	
	/**
	 * 根据appid拼装Appicon的url
	 * @param act Center Activity
	 */
	public static String getAppIconUri(Activity act, String sAppid){
		// Builds the same URL as getAppIconPath, without loading anything.
		String uri = "http://collect.vendor.example/resource/icon?appid=" + sAppid + "&width=" + act.getResources().getDisplayMetrics().widthPixels;
		return uri;
	}
	
	/**
	 * 获取应用的manifest的路径
	 */
	public static String getAppManifestPath(String appid){
		// Joined as sBaseResAppsPath + appid + "/" + APP_WWW_FS_DIR + "/" + sConfigXML, so
		// sBaseResAppsPath needs its own trailing separator.
		return BaseInfo.sBaseResAppsPath + appid + "/" + BaseInfo.APP_WWW_FS_DIR + "/" + BaseInfo.sConfigXML;
	}
	
	/**
    * 根据流应用Appid获取应用在本地的存储目录
    */
	public static String getAppRootDirectory(String appid){
		// The result ends with "/", so callers can append a relative path directly.
		return BaseInfo.sBaseResAppsPath + appid + "/";
	}
}
