/*
 * Takes a platform update notice given as JSON, asks the user whether to download the new package,
 * and keeps the outcome in a small JSON config file under the app root path.
 * CheckStreamPlatformUpdata posts the JSON to a static Handler, which shows the dialog. Its
 * download button either queues the package in the system DownloadManager and registers this
 * object for the completion broadcast, or opens the URL in a viewer. onReceive and
 * checkLocakDownloadedAPK look up the finished file by task id and launch the package installer.
 * All state lives on the static updataHandle, which the constructor sets, so an instance must
 * exist before a message is handled; each change is written back through SaveUpdataConfig.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	流应用平台升级处理类
 *
 *
 */
public class StreamApp_Updataer extends BroadcastReceiver{
	
	  /**
	   * Message code sent by CheckStreamPlatformUpdata and matched in handleMessage; it is the
	   * only case the handler acts on.
	   */
	  private static final int TASK_BEGIN = 1;
	  /**
	   * Holds the most recently constructed instance; the static Handler and its dialog listeners
	   * reach all update state through it, so it is null until the constructor has run.
	   */
	  public static StreamApp_Updataer updataHandle = null;//处理更新配置的类
	  
	  /**
	   * Keys of the persisted JSON; ReadUpdataConfig and getNewUpdataJsonObj use the same four
	   * keys, so changing one changes the stored format.
	   */
	  public static String UPDATAINFO_LASTCANCELVERSION = "lastCancleVer";
	  public static String UPDATAINFO_CURRENTUPDVER = "CurUPDVer";
	  public static String UPDATAINFO_DOWNLOADTASKID = "CurDownTaskID";
	  public static String UPDATAINFO_LASTINSTALLVER = "LastInstallVer";
	  
	  /**
	   * A Handler built with no arguments binds to the Looper of the thread that initialises this
	   * class, and handleMessage runs on that thread, where it also builds the dialog.
	   */
	  static Handler mHandler = new Handler ()
	  {
		  //生成新字符串（去除有特殊符号的字符集）
		  private String removeString(String wantReplaceStr, String CharactString)
		  {
              // Compacts the kept characters in place at the front of the array, with j counting
              // how many were kept; for example "a\b\c" with "\\" keeps a, b, c and returns "abc".
              char[] oldChar = wantReplaceStr.toCharArray();
              // Used as a set: each character to drop is a key, and a non-null lookup means the
              // character is removed.
              HashMap<String, String> htmap = new HashMap<String, String> ();
              for (int i = 0; i < CharactString.length (); i++)
              {
                  htmap.put (CharactString.charAt (i) + "", "");
              }
              String tempStr = "";
              int j = 0;
              for (int i = 0; i < oldChar.length; i++)
              {
                  if (htmap.get (oldChar[i] + "") != null)
                  {
                      continue;
                  }
                  oldChar[j] = oldChar[i];
                  j++;
              }
              // Only the first j slots hold kept characters; the rest still hold old data and are
              // not copied.
              for (int i=0; i < j; i++)
              {
                  tempStr = tempStr + oldChar[i];
              }
               
              return tempStr;
		  }
		  public void handleMessage(Message msg) 
		  {
			    String sPlatUpdataJson;
			    final String mStreamPlatfromUpdUrl ;
			    final String sStreamPlatformUpdDesc;
				final String sStreamPlatformNewVersion;
				JSONObject  updJson ;
		        switch (msg.what) 
		        {
			        case TASK_BEGIN:
			        {
			            try 
			            {				
		                    // msg.obj is the raw JSON string queued by CheckStreamPlatformUpdata.
		                    sPlatUpdataJson = (String)msg.obj;
		                	updJson = new JSONObject(sPlatUpdataJson);
				              if (updJson != null) {
				                // optInt gives 0 when "status" is missing, so only an explicit
				                // status of 1 leads to a prompt.
				                int nresult = updJson.optInt("status");
				                if (nresult == 1) 
				                {
				                  mStreamPlatfromUpdUrl = updJson.optString ("url");
				  				  sStreamPlatformUpdDesc = updJson.optString("desc");
								  sStreamPlatformNewVersion = updJson.optString("version");
								  // No prompt is shown for the version the user last cancelled or
								  // the version last sent to the installer; both are compared as
								  // exact strings.
								  if(
								    (updataHandle.mLastCancleVersion != null && sStreamPlatformNewVersion.compareTo(updataHandle.mLastCancleVersion) == 0) 
								   ||(updataHandle.mLastInstallVersion != null && updataHandle.mLastInstallVersion.compareTo(sStreamPlatformNewVersion) == 0))
								   return;
				  				  final AlertDialog pUpdAlert = new AlertDialog.Builder ( updataHandle.mCurrentContext ).create ();
				  				  if ( pUpdAlert != null ) 
				  				  {
					  					pUpdAlert.setTitle ("更新");
					  					
					  					pUpdAlert.setMessage (sStreamPlatformUpdDesc);
					  					
						  					// 确定
					  					pUpdAlert.setButton ( DialogInterface.BUTTON_NEUTRAL, "下载安装", 
					  					 new DialogInterface.OnClickListener () 
					  					 {
										   @SuppressLint("InlinedApi")
										public void onClick(DialogInterface dialog, int which) 
										   {
											   //判断是否可用系统升级
											   pUpdAlert.dismiss ();
										       // Newer systems download through DownloadManager and
										       // install on completion; older ones just open the
										       // URL with ACTION_VIEW and leave the rest to the
										       // viewer.
										       if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		                                       {
		                                      	 DownloadManager 	downlaodermanager = (DownloadManager)updataHandle.mCurrentContext.getSystemService (Context.DOWNLOAD_SERVICE);
		                                      	 Uri uri = Uri.parse (mStreamPlatfromUpdUrl);
		                                      	 DownloadManager.Request request = new DownloadManager.Request (uri);
		                                      	 request.setTitle (StreamAppUtil.getAppName(updataHandle.mCurrentContext) + " " +sStreamPlatformNewVersion);
												 // Either Wi-Fi or mobile data may be used, but
												 // setAllowedOverRoaming(false) stops the download
												 // while roaming.
												 request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE );
												 request.setVisibleInDownloadsUi (true);
												 request.setAllowedOverRoaming (false);
												 request.setMimeType ("application/vnd.android.package-archive");
												 
												 int start = mStreamPlatfromUpdUrl.lastIndexOf("/");
												 String sFileName =  mStreamPlatfromUpdUrl.substring(start + 1);
												 request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
									    	
												 // The id is kept twice: mDownloadTaskId is persisted
												 // for checkLocakDownloadedAPK after a restart, while
												 // currentDownTaskID is what onReceive matches
												 // against.
												 long id = downlaodermanager.enqueue(request);
												 IntentFilter filter = new IntentFilter ();
												 filter.addAction (DownloadManager.ACTION_DOWNLOAD_COMPLETE);
												 updataHandle.mCurrentContext.registerReceiver(updataHandle, filter);
												 updataHandle.mCurrentUpdVersion = sStreamPlatformNewVersion;
												 updataHandle.mDownloadTaskId = id;
												 updataHandle.SaveUpdataConfig();
												 updataHandle. setCurrentTaskId(id);
		                                       }
											   else
											   {
												   String url = removeString(mStreamPlatfromUpdUrl,"\\");
												   Intent i = new Intent(Intent.ACTION_VIEW);
				                                   i.setData(Uri.parse(url));
				                                   updataHandle.mCurrentContext.startActivity(i);  
											   }
											   
										  }
					                    });
		  							  
		  				  		      // Cancelling stores this version as refused and persists it,
		  				  		      // so the check above suppresses later prompts for the same
		  				  		      // version.
		  				  		      pUpdAlert.setButton ( DialogInterface.BUTTON_POSITIVE, "取消", 
				  					  new DialogInterface.OnClickListener () 
				  					  {
										public void onClick(DialogInterface dialog, int which) 
										{
											pUpdAlert.dismiss ();
											updataHandle.mLastCancleVersion = sStreamPlatformNewVersion;
											updataHandle.SaveUpdataConfig();
										}
									  });
				  				  
				  				  // 显示更新提示
				  				   pUpdAlert.show ();
				  				  }
					  			}  
				  			  }

						  }
					 	  catch (JSONException e)
						  {
							 e.printStackTrace ();
						  }
			        }
		        }
			  
			    super.handleMessage (msg);
		  }
	  };
	  
	  public  Activity mCurrentContext = null;
	  /**
	   * Compared with EXTRA_DOWNLOAD_ID in onReceive; it is not persisted, so after a restart only
	   * mDownloadTaskId is known.
	   */
	  public  long currentDownTaskID = 0;//当前的下载任务的id
	  public  String mLastInstallVersion = null;
	  public  String mLastCancleVersion  = null;
	  public  String mCurrentUpdVersion = null;
	  /**
	   * Persisted task id that checkLocakDownloadedAPK uses to find a file downloaded in an
	   * earlier session.
	   */
	  public  long    mDownloadTaskId = 0;
	  public String mUpdataConfigFile = "StreamappUpdata.info";
	  public String mAppRootPath = null;
	  /**
	   * Formed by plain concatenation, so the root path is expected to end with a path separator.
	   */
	  public String  mLocalAppUpdatafilePath =null;
	  /**
	   * 流应用升级管理处理者
	   * @param mact	--启动的acitivity
	   */
	  public StreamApp_Updataer(Activity mact)
	  {
		  // The cast throws ClassCastException unless the activity is a StreamAppMainActivity.
		  this.mCurrentContext = (StreamAppMainActivity)mact;
		  // Publishes this instance to the static handler; a later construction replaces it.
		  updataHandle = this;
		  mAppRootPath = StringConst.STREAMAPP_KEY_ROOTPATH;
		  mLocalAppUpdatafilePath = mAppRootPath + mUpdataConfigFile;
		  // Loads the persisted versions and task id before any update message can be processed.
		  ReadUpdataConfig();
	  }
	  
	  /**
	   * 检测本地是否有可用的Apk文件
	   * @return
	   */
	  public  boolean checkLocakDownloadedAPK()
	  {
		     // Stays false unless the installer is actually launched, which happens only when a
		     // newer version was downloaded, not yet installed, and its file is present.
		     boolean bresult = false;
		     if( mCurrentUpdVersion != null )
		     {
			 	   // If the running app already has the downloaded version, there is nothing to
			 	   // install.
			 	   String sCurApkID = StreamAppUtil.getPackageVersionName (this.mCurrentContext);
			 	   if(sCurApkID.compareTo(mCurrentUpdVersion) == 0)
			 	   {
			 		   return false;
			 	   }
				   //判断最新下载的版本是否已经安装过了
				   if(this.mLastInstallVersion != null && this.mLastInstallVersion.compareTo(mCurrentUpdVersion) == 0)
				   {
					   return false;
				   }
		        /***************本地新的Apk下载与否的判断*********************/
				   //判断apk文件是否ok
				   String sApkPath = getDownloadedFilePathByID( this.mDownloadTaskId );
				   // The lookup returns null unless the download finished successfully and
				   // recorded a local file.
				   if (sApkPath != null) 
				   {
					   this.installAPK(sApkPath, this.mCurrentContext);
					   bresult = true;
					   // Recording the installed version stops both this method and the dialog
					   // from offering it again.
					   mLastInstallVersion = new String(mCurrentUpdVersion);
					   this.SaveUpdataConfig();
				   }				  
		     }
		  
		    return bresult;
	  }
	  
	  
	  /**
	   * call this function before  download our stream asset app platform
	   * @param lTaskID down taskid
	   */
	  public void setCurrentTaskId (long lTaskID)
	  {
		  // Sets the id that onReceive accepts; the dialog calls it right after enqueue.
		  currentDownTaskID = lTaskID;
	  }
	  @SuppressLint("InlinedApi")
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
		  String sAction = intent.getAction ();
		  if (sAction != null && sAction.equalsIgnoreCase (DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
		    // A missing extra reads as 0.
		    long id = intent.getLongExtra (DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		    // Completions of other downloads are ignored and leave this receiver registered.
		    if (id == currentDownTaskID) {
			      String sApkPath = getDownloadedFilePathByID (id);
			      if (sApkPath != null)
			      {
			           installAPK(sApkPath, mCurrentContext);
			           // mCurrentUpdVersion was set when the download was queued, so it names the
			           // version being installed.
			           this.mLastInstallVersion = new String(this.mCurrentUpdVersion);
			           this.SaveUpdataConfig();
			      }
			      // remove this broadcast receiver once the download has ended, whether it worked or not.
			      mCurrentContext.unregisterReceiver(this);
		    }
		  }
	  }
	  
	  /**
	   * 读取更新配置数据
	   */
	   private void ReadUpdataConfig()
	   {
	  	  try 
		      {
			    	 File hFileHandle = new File(mLocalAppUpdatafilePath);
			    	// With no config file, all fields keep their defaults (null versions, task id
			    	// 0).
			    	if( !hFileHandle.exists() )
			    	{
			    		return;
			    	}
					FileInputStream fin = new FileInputStream(hFileHandle);
					if(  fin != null )
					{
						String 	AppinfoString = null;
						// available() is taken as the file length, and the whole content is read
						// in one call.
						int len = fin.available();
						byte [] buffer = new byte [len];
						fin.read(buffer);
						AppinfoString = EncodingUtils.getString(buffer, "UTF-8");
						if( AppinfoString != null)
					    {
					 	   //将AppinfoString 进行url unicode解码
					 	   String AppInfo = StreamAppUtil.stringToUnicode(AppinfoString);
					 	   if( AppInfo != null  )
					 	   {
					 		    JSONObject json = null;
							    try 
							    {
							    	   json = new JSONObject(AppInfo);
							    	   if( json != null )
							    	   {
									    	// optString returns an empty string for a missing key,
									    	// so after loading, the version fields are empty
									    	// rather than null; optLong gives 0.
									    	this.mLastCancleVersion = json.optString(UPDATAINFO_LASTCANCELVERSION);
										this.mCurrentUpdVersion =  (json.optString(UPDATAINFO_CURRENTUPDVER));
										this.mDownloadTaskId = json.optLong(UPDATAINFO_DOWNLOADTASKID);
										this.mLastInstallVersion = (json.optString(UPDATAINFO_LASTINSTALLVER));
							    	}
							    }
							    catch (JSONException e) 
							    {
							    	e.printStackTrace();
							    }
						
					 	   }
				    	}
				    	fin.close();
					}
		   } 
		    	   catch (FileNotFoundException e1) 
		    	   {
		    		   e1.printStackTrace();
		    	   } 
		    	   catch (IOException e2) 
		    	   {
		    		   e2.printStackTrace();
		    	   }
	   }  
	   
	   private JSONObject getNewUpdataJsonObj()
	   {
		    // Builds the snapshot SaveUpdataConfig writes; with org.json, putting a null value
		    // omits the key, so a null field is simply not stored.
		    JSONObject outJosnObj = new JSONObject ();
		    if (outJosnObj != null) {
		      try {
		    	  outJosnObj .put(this.UPDATAINFO_LASTCANCELVERSION, this.mLastCancleVersion);
		    	  outJosnObj .put(this.UPDATAINFO_CURRENTUPDVER, this.mCurrentUpdVersion);
		    	  outJosnObj .put(this.UPDATAINFO_DOWNLOADTASKID, this.mDownloadTaskId);
		    	  outJosnObj .put(this.UPDATAINFO_LASTINSTALLVER,this. mLastInstallVersion);
		      } catch (JSONException e) {
		        e.printStackTrace ();
		      }
		    }
		    return outJosnObj;
	   }
	   
	   private void SaveUpdataConfig()
	   {
		    // Each save rewrites the whole file from the current fields, creating the root folder
		    // and file when they are missing.
		    JSONObject jsObj = this.getNewUpdataJsonObj();
		    if (jsObj != null) 
		    {
			    	String pStorageJsonString = jsObj.toString ();
			    	try 
					{
						//判断配置文件是否存在 ，如果不存在则，创建新的个新文件
						  File hFileHandle = new File(this.mLocalAppUpdatafilePath);
				  	    if( !hFileHandle.exists() )
				  	    {
				  	    	 //判断文件夹是否创建
				  	    	 File hFileDir = new File(this.mAppRootPath);
				  	    	 if( !hFileDir.exists())
				  	    	 {
				  	    		  hFileDir.mkdirs();
				  	    	 }
				  	    	 hFileHandle.createNewFile();
				  	    }
				  	    FileOutputStream  fsave = new FileOutputStream (hFileHandle);
					    if(fsave != null)
					    {
					    	byte [] buffer = pStorageJsonString.getBytes();
					    	fsave.write(buffer);
					    	fsave.close();
					    }
					} catch (FileNotFoundException e1) 
					{
						e1.printStackTrace();
					} 
					catch (IOException e2) 
					{
						e2.printStackTrace();
					}
		    }
	   }
	  
	  /**
	   * 通过downloadid取得APK存储路径
	   * @param id 即DownloadManager.enqueue返回的id
	   * @return APK文件的完整路径。如：/mnt/sdcard/download/xxx.apk
	   */
	  @SuppressLint("InlinedApi")
	  private String getDownloadedFilePathByID(long id) {

	      // Stays null when there is no row for the id or the download did not succeed.
	      String sFilePath = null;

           DownloadManager downloadManager = (DownloadManager)this.mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
          

           DownloadManager.Query query = new DownloadManager.Query();
           query.setFilterById(id);

           Cursor cursor = downloadManager.query(query);
           // The local file name is found by scanning column names rather than asking for the
           // column index directly.
           int columnCount = cursor.getColumnCount();
          
           while (cursor.moveToNext()) {
                   // Only a download that finished well gives a file to install.
                   if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                       continue;
                   }
                   for (int j = 0; j < columnCount; j++) 
                   {
                     if (cursor.getColumnName(j).equals(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                         sFilePath = cursor.getString(j);
                        
                     }
                  }
               }

           cursor.close();

           return sFilePath;
           
        

  }
	  
	  private void installAPK(String sUrl, Context context) {
          // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity, such
          // as the broadcast path.
          Intent intent = new Intent (Intent.ACTION_VIEW);
          intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setAction (Intent.ACTION_VIEW);
          // A file Uri with the package MIME type makes the system open its package installer.
          intent.setDataAndType (Uri.fromFile (new File(sUrl)), "application/vnd.android.package-archive");
          context.startActivity (intent);
        }
	  
		 /**
		  * 校验平台是否有更新
		  */
		 public void CheckStreamPlatformUpdata(String sPlatUpdataJson,Activity mActivity)
		 {
				  // Work is handed to the static handler; the activity is replaced only after the
				  // message is queued.
				  Message msg = mHandler.obtainMessage(TASK_BEGIN);
				  msg.obj = sPlatUpdataJson;
				  mHandler.sendMessage (msg);
				  this.mCurrentContext = mActivity;
		 }
}
