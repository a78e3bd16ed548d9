/*
 * Sends stream-app startup statistics as HTTP GET requests, each on a new thread. The query
 * carries the appid, device id, a type code, base version, device model and SDK level, plus timing
 * points taken from PointTime. A non-null response deletes the app's stored point data; a null
 * response saves it through PointTime for a later send. Connect and socket timeouts pass the URL
 * built so far to spareCommitActivate, which resends it once to a second host. The device id is
 * read once and cached in a static field used by every method.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.conn.ConnectTimeoutException;

public class CommitPointData {
	
	/**
	 * Filled from TelephonyManager.getDeviceId on the first send and reused after that.
	 */
	private static String sIMEI = null;
	/**
	 * @param sType 以类型标识提交什么数据
	 */
	public static void commit(final Context context, final String appid,final int sType,final int cType,final String extraParams){
		// Status 0 ends the call on the caller's thread before any thread is started.
		if(AppStatus.getAppStatus(appid) == 0){
			return;//防止统计数据不准确，直接return
		}
		new Thread(){
			@Override
			public void run() {
				if(!BaseInfo.useStreamAppStatistic(context)){
					//不启用流应用统计
					return;
				}
				// Without extra parameters, a send goes ahead only when stream-app timing points
				// exist. With extra parameters, it proceeds even when no points were recorded.
				if(TextUtils.isEmpty(extraParams) && !PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
					return;
				}
				String commitUrl = null;
				try {
					PointTime pt = PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
					PointTime ptRetry = PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
					// ps stays empty when no points exist, which later skips the whole timing
					// block.
					String ps = "";
					if(null != pt){
						ps = pt.getPointsString();
					}
					if(null == sIMEI){
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						sIMEI = tm.getDeviceId();
					}
					commitUrl = String.format("http://collect.vendor.example/collect/startup?appid=%s&imei=%s&s=%d&vb=%s&md=%s&os=%d"
							, appid
							, sIMEI
							, sType
							, PointTime.getBaseVer(context)
							, URLEncoder.encode(Build.MODEL, "utf-8") 
							, Build.VERSION.SDK_INT
							);
					
					String commitUrl2 = null;
					// commitUrl2 holds only the timing and error parameters, not the fixed prefix,
					// because it is what gets saved for type 1 when the send fails.
					if(!TextUtils.isEmpty(ps)){
						//拼commit的地址
						commitUrl2 = String.format("&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s"
								, URLEncoder.encode(ps, "utf-8") //t参数，打点时间值
								, pt.getStartTime() //d参数，打点开始时间
								, null != ptRetry?ptRetry.getIndex():0 //r参数，重试次数
								, cType //c参数，提交失败标识
								, NetworkTypeUtil.getNetworkType(context) // net参数
								, System.currentTimeMillis() //de参数
								);
						
						commitUrl += commitUrl2;
					}
					// Type 1 marks the app as "installed" before the request, so the status is
					// stored even if the send fails.
					if(sType == 1){
						PointTime.saveStreamAppStatus(context, appid, "installed");
					}
					
					// extraParams is appended only to the full URL, so it is not part of the
					// commitUrl2 that is saved on failure.
					if(!TextUtils.isEmpty(extraParams)){
						commitUrl += extraParams;
					}
					
					//增加错误信息统计
					String errorInfo = PointTime.getErrorInfoString();
					if(!TextUtils.isEmpty(errorInfo)){
						commitUrl += errorInfo;
						// Error info goes into both the URL and the saved copy, so a later resend
						// keeps it.
						commitUrl2 = (commitUrl2 == null ? "" : commitUrl2) + errorInfo;
					}
					
					Logger.i("download_manager","commit " + commitUrl);
					byte[] ret = NetTool.httpGetThrows(commitUrl);
					// Only a null body counts as failure here. An exception skips both the delete
					// and the save, leaving stored data as it was.
					if( null != ret ){
						Logger.d("commit");
						// Type 1 data is kept under the "in_app_commit_data" key, and other types
						// in the point data store. Both paths then drop the in-memory timing and
						// retry points.
						if(sType == 1){
							PointTime.delData(context, appid, "in_app_commit_data");
						}else{
							PointTime.delPointData(context,appid);
						}
						//上报地址成功需要将数据清理
						PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
						PointTime.destroyPointTime(TestUtil.START_STREAM_APP_RETRY);
						
					}else{
						//提交失败,保存数据
						if(sType == 1){
							PointTime.saveData(context,appid,"in_app_commit_data",commitUrl2);
						}else{
							// For type 4 the error info is not saved with the point data.
							if(sType == 4){
								errorInfo = null;
							}
							PointTime.savePointData(context, appid, cType, errorInfo);
						}
					}
				} catch (UnsupportedEncodingException e) {
					// An encoding failure is only printed, and no fallback send is made.
					e.printStackTrace();
				} catch (ConnectTimeoutException ex) {
					ex.printStackTrace();
					spareCommitActivate(context, commitUrl);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, commitUrl);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e.getMessage());
				} 
				}
			
		}.start();
		
		
	}

	
	/**
	 * The caller names the point key to send (commitPTName) and, optionally, a second key to
	 * delete on success (delPTName). The URL is the fixed prefix, then prefixParams, extraParams
	 * and error info. On failure, only extraParams plus error info are saved under commitPTName.
	 * Both guard checks run on the caller's thread.
	 */
	public static void commit(final Context context, final String appid,final String commitPTName,final String delPTName,final int sType, final String prefixParams, final String extraParams){
		if(AppStatus.getAppStatus(appid) == 0 || !BaseInfo.useStreamAppStatistic(context)){
			//不启用流应用统计，或防止统计数据不准确，直接return
			return;
		}
		new Thread(){
			@Override
			public void run() {
				String commitUrl = null;
				try {
					if(null == sIMEI){
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						sIMEI = tm.getDeviceId();
					}
					commitUrl = String.format("http://collect.vendor.example/collect/startup?appid=%s&imei=%s&s=%d&vb=%s&md=%s&os=%d"
							, appid
							, sIMEI
							, sType
							, PointTime.getBaseVer(context)
							, URLEncoder.encode(Build.MODEL, "utf-8") 
							, Build.VERSION.SDK_INT
							);
					
					if(!TextUtils.isEmpty(prefixParams)){
						commitUrl += prefixParams;
					}
					
					if(!TextUtils.isEmpty(extraParams)){
						commitUrl += extraParams;
					}
					
					//增加错误信息统计
					String errorInfo = PointTime.getErrorInfoString();
					if(!TextUtils.isEmpty(errorInfo)){
						commitUrl += errorInfo;
					}
					// Type 5 stores commitPTName itself as the app's stream status before the
					// request.
					if(sType == 5){
						PointTime.saveStreamAppStatus(context, appid, commitPTName);
					}
					
					Logger.i("download_manager","commit " + commitUrl);
					byte[] ret = NetTool.httpGetThrows(commitUrl);
					if( null != ret ){
						PointTime.delData(context, appid, commitPTName);
						//上报地址成功需要将数据清理
						PointTime.destroyPointTime(commitPTName);
						if(null != delPTName){
							PointTime.delData(context, appid, delPTName);
						}
					}else{
						//提交失败,保存数据
						PointTime.saveData(context,appid,commitPTName,((TextUtils.isEmpty(extraParams)?"":extraParams) + (TextUtils.isEmpty(errorInfo)?"":errorInfo)));
					}
				} catch (ConnectTimeoutException ex) {
					ex.printStackTrace();
					spareCommitActivate(context, commitUrl);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, commitUrl);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e.getMessage());
				} 
				}
			
		}.start();
		
		
	}
	
	/**
	 *应用激活之后提交统计
	 */
	public static void commitActivate(final Context context, final String appid, final String version){
		// Sends type 8 after activation. It adds d from the "stream_app_start_times_activate"
		// point when present, then de, net and the given version. A null response gets one
		// immediate retry with the same URL, and that retry's result is ignored.
		if(!BaseInfo.useStreamAppStatistic(context)){
			//不启用流应用统计
			return;
		}
		new Thread(){
			@Override
			public void run() {
				String commitUrl = null;
				try {
					PointTime pt = PointTime.getPointTime("stream_app_start_times_activate");
					if(null == sIMEI){
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						sIMEI = tm.getDeviceId();
					}
					commitUrl = String.format("http://collect.vendor.example/collect/startup?appid=%s&imei=%s&s=%d&vb=%s&md=%s&os=%d"
							, appid
							, sIMEI
							, 8
							, PointTime.getBaseVer(context)
							, URLEncoder.encode(Build.MODEL, "utf-8") 
							, Build.VERSION.SDK_INT
							);
					
					if(null != pt){
						commitUrl += "&d=" + pt.getStartTime();
					}
					
					commitUrl += "&de=" + System.currentTimeMillis() + "&net=" +
							NetworkTypeUtil.getNetworkType(context) + "&v=" + version;
					
					Logger.i("download_manager","commitActivate " + commitUrl);
					byte[] ret = NetTool.httpGetThrows(commitUrl);
					if( null != ret ){
						// 提交成功
					}else{
						//提交失败,重试一次
						Logger.i("download_manager","commitActivate失败重试一次 " + commitUrl);
						NetTool.httpGetThrows(commitUrl);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException ex) {
					ex.printStackTrace();
					spareCommitActivate(context, commitUrl);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, commitUrl);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e.getMessage());
				}finally{
					// The finally block clears the activation point's stored and in-memory data
					// whether the send worked, failed or threw.
					PointTime.delData(context, appid, "stream_app_start_times_activate");
					PointTime.destroyPointTime("stream_app_start_times_activate");
				}
			}
			
		}.start();
		
		
	}
	
	
	/**
	 * Does nothing for a null or empty URL. Otherwise it swaps the primary endpoint prefix for the
	 * backup host and sends once on a new thread, ignoring the response and only printing
	 * exceptions. A URL without that prefix is sent unchanged.
	 */
	public static void spareCommitActivate(final Context context, final String url) {
		if(TextUtils.isEmpty(url)){
			return;
		}
		new Thread(){
			@Override
			public void run() {
				try {
					String commit = url.replace("http://collect.vendor.example/collect/startup", "http://backup.vendor.example");
					Logger.i("download_manager","spareCommitActivate " + commit);
					NetTool.httpGetThrows(commit);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
			}
		}.start();
	}
}
