/*
 * Downloads one URL into a local file as a Runnable and supports resuming a partial download. run
 * first checks whether the launch page is still loading; if it is, the task moves itself from the
 * downloading list to the waiting list and stops. Otherwise download returns a numeric code and
 * run updates the list manager, records the final status and reports the outcome to the optional
 * callback. download writes into the target path plus ".download", stores progress in StreamDao
 * keyed by that temp path, resumes with an HTTP Range header, and renames the temp file to the
 * target when the download completes.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class FileDownloadTask implements Runnable {
	
	// TODO 注意：要加入参数判断，防止异常错误，例如URL或文件路径错误

	private static final int BUFFER_SIZE = 1024 * 100;
	/**
	 * The temp path built with this suffix is both the partial file on disk and the key of its
	 * StreamDao progress record.
	 */
	private static final String TEMP_SUFFIX = ".download";
	/**
	 * "rws" makes each write reach storage, content and metadata, before it returns, so the bytes
	 * on disk keep pace with the completeSize saved after each chunk.
	 */
	private static final String MODE = "rws";

	private final String TAG = "FileDownloadTask";
	private Context mContext;
	private String mUrl;
	private String mFilePath;
	private int mPriority;
	private String mFlag;
	private DownloadTaskCallback mCallback;
	/**
	 * Set to UNFINISHED_EXECUTING just before download runs and to a FINISHED value once it
	 * returns; a deferred task keeps its previous value.
	 */
	private DownloadTaskStatus mStatus = DownloadTaskStatus.UNFINISHED_UNBEGIN;

	public static enum DownloadTaskStatus {
		FINISHED_SUCCESS, FINISHED_FAIL, UNFINISHED_UNBEGIN, UNFINISHED_EXECUTING
	}

	/**
	 * @param context
	 * @param url
	 *            不能为空
	 * @param filePath
	 *            下载的文件路径，可以使用full path或使用file:// + path（不能为空）
	 * @param priority
	 *            下载的优先级
	 * @param flag
	 *            用户标示本任务的字符串，不能为空，可以为 ""
	 * @param callback
	 *            下载结束时的回调，可以为空
	 */
	public FileDownloadTask(Context context, String url, String filePath, int priority, String flag, DownloadTaskCallback callback) {
		mContext = context;
		mUrl = url;
		// filePath must not be null, since a null value throws NullPointerException here; the
		// prefix is stripped so java.io.File receives a plain path.
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		mFilePath = filePath;
		mPriority = priority;
		mFlag = flag;
		mCallback = callback;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	@Override
	public void run() {
		if (continueOrDoBackOption()) {
			mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;
			int status = download();
			// The list manager is updated on success and failure alike, and before the callback
			// fires.
			callListManagerCallback();
			// Code 1 means a non-empty file already existed, which counts as success just like a
			// fresh download (code 0).
			if (status == 0 || status == 1) {
				mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
				if (mCallback != null) {
					mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, AppStreamUtils.CONTRACT_STATUS_SUCCESS, status);
				}
			} else {
				Logger.d(TAG, "receive other error!!!status>>>" + status + ";url=" + mUrl);
				mStatus = DownloadTaskStatus.FINISHED_FAIL;
				if (mCallback != null) {
					// The callback's result is NOT_FOUND for an HTTP 404 (code 5) and FAIL for any
					// other failure. The raw download code is passed as the last argument.
					mCallback.onDownloadFinish(mUrl, mFilePath, mFlag, status == 5
							? AppStreamUtils.CONTRACT_STATUS_NOT_FOUND : AppStreamUtils.CONTRACT_STATUS_FAIL, status);
				}
			}
		}
	}

	private void callListManagerCallback() {
		DownloadTaskListManager.getInstance().insertWaitingTasks();
		DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
	}

	/**
	 * Returns false only when BaseInfo reports the launch page is loading; the task is then
	 * requeued as waiting, and run does nothing further.
	 */
	private boolean continueOrDoBackOption() {
		/**
		 * 判断资源是否加载完毕，如果正在加载，则放入后台
		 */
		if (BaseInfo.isLoadingLaunchePage()) {
			// 本任务移到waitingList中。
			DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
			DownloadTaskListManager.getInstance().addWaitingTasks(this);
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * @return 0. 成功 ;1. 文件已存在;
	 *         2. 下载失败，ResposeCode不是200或206;
	 *         3. 错误的url;4. SDcard信息错误:没有插入或没有写权限;5.
	 *         HttpStatus为404;
	 *         6. 其他异常;7：连接超时异常;8：SocketTimeout异常;
	 *             9:存储空间不足;10:IO异常;12:文件重命名错误;13:文件创建失败;
	 *             16:SocketException;20:网络不可用;
	 */
	private int download() {

		// The checks run in this order: storage, existing file, network, free space. Each one
		// returns early, before the DAO is opened or any request is made.
		LogUtils.debugDownloadMsg("Download task begin : " + mUrl);

		// 1. 检查文件是否已下载
		// 2. 检查存储卡是否可用，剩余空间是否足够10M
		// 3. 开始下载
		// 4. 检查下载内容，如果是gzip，则把下载的内容xiegunzip格式
		// 5. 将流内容写入本地时，执行边下边写的操作

		if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {
			LogUtils.debugDownloadMsg("sdcard error.");
			return 4;
		}

		File file = new File(mFilePath);
		// A zero-length file at the target is not treated as finished, so it is downloaded again.
		if (file.exists() && file.length() != 0) {// 文件已存在，data流下载成功后有修改
			LogUtils.debugDownloadMsg("Output file already exists. Skipping download." + mUrl);
			return 1;
		}
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			LogUtils.debugDownloadMsg("network error." + mUrl);
			return 20;
		}

		if (!StorageUtils.checkAvailableStorage()) {//sd卡剩余空间不够10M，直接返回，不做断点下载
			LogUtils.debugDownloadMsg("ERROR --- SD卡内存空间不足10M" + mUrl);
			return 9;
		}

		// 增加一个断点续传 stream.download文件，结束后会重命名
		String tempFilePath = mFilePath + TEMP_SUFFIX;
		// 设置一个判断标志
		boolean isContinueDownload = false;

		StreamDao dao = StreamDao.getInstance(mContext);
		dao.openDateBase();
		StreamDownloadModel model = null;
		try {
			model = dao.isExist(tempFilePath);
			// Resuming needs a record that has at least one byte completed; if the lookup throws,
			// the flag stays false and the download starts fresh.
			if (model != null && model.getCompleteSize() > 0) {
				isContinueDownload = true;
			} else {
				isContinueDownload = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		File downloadFile = null;
		RandomAccessFile fos = null;
		if (isContinueDownload) {
			try {
				downloadFile = new File(tempFilePath);
				// 如果临时文件不存在、为空，或记录的完成字节大于总长度，则从0开始重新下载。
				if (!downloadFile.exists() || downloadFile.length() == 0 || model.getCompleteSize() > model.getLength()) {
					dao.delete(model);
					isContinueDownload = false;
					downloadFile.delete();
				} else {
					// Opening an existing file does not truncate it, so the saved bytes stay; the
					// write position is moved to completeSize before the request is sent.
					fos = new RandomAccessFile(downloadFile, MODE);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		InputStream input = null;
		int status = 0;
		// A new client is built for each run, and its connection manager is shut down in the
		// finally block.
		HttpClient client = getHttpClient();
		try {
			HttpGet httpGet = new HttpGet(mUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			if (isContinueDownload) {
				try {
					fos.seek(model.getCompleteSize());
					// Example: completeSize 4096 and stored length 10000 give the header
					// "bytes=4096-10000".
					httpGet.addHeader("Range", "bytes=" + model.getCompleteSize() + "-" + model.getLength());
					Log.e(TAG, "断点续传：bytes=" + model.getCompleteSize() + "-" + model.getLength() + "; url" + mUrl);
				} catch (Exception e1) {
					e1.printStackTrace();
					//如果异常，关闭下载，从新开始
					isContinueDownload = false;
					dao.delete(model);
				}
			}
			HttpResponse response = client.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			// When resuming, 404 returns 5 and any other code that is neither 206 nor 200 returns
			// 2, because the inner check is always true at that point.
			if (isContinueDownload && (code != HttpStatus.SC_PARTIAL_CONTENT && code!=HttpStatus.SC_OK)) {
				//如果断点，响应不成功，则按照下载流程进入下次流程
				Log.e(TAG, "断点 getStatusCode：" + code);
				
				if (code == HttpStatus.SC_NOT_FOUND) {
					return 5;
				}
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {//检查是否有断点续传的认证
					return 2;
				}
			}
			
			// A fresh download accepts 200 or 206; 404 maps to 5 and every other code maps to 2.
			if ((!isContinueDownload) && (code != HttpStatus.SC_PARTIAL_CONTENT && code!=HttpStatus.SC_OK)) {
				Log.e(TAG, "getStatusCode：" + code);
				LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + mUrl);
				if (code == HttpStatus.SC_NOT_FOUND) {
					return 5;
				}
				return 2;
			}
			
			// A server that ignores the range sends the whole file with 200, so it is written
			// from the start again.
			if (isContinueDownload && code == HttpStatus.SC_OK) {
				fos.setLength(0);
				model.setCompleteSize(0);
			}
			input = response.getEntity().getContent();

			// 处理剩余还未下载的流

			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				// 解压缩逻辑，gzip格式解压缩
				input = new GZIPInputStream(new BufferedInputStream(input));
			}

			// 在可下载的情况下，创建一个目录文件
			if (!isContinueDownload) {
				// The length comes from Content-Length, which is -1 when the server does not send
				// it. A later resume then sees completeSize greater than -1, discards the record
				// and starts over.
				model = new StreamDownloadModel();
				model.setCompleteSize(0);
				model.setLength((int) response.getEntity().getContentLength());
				model.setUrl(tempFilePath);
				//插入数据库信息
				dao.insert(model);
				try {
					downloadFile = new File(tempFilePath);
					// Missing parent directories are created so that createNewFile and
					// RandomAccessFile can open a path inside them.
					if (!downloadFile.getParentFile().exists()) {
						downloadFile.getParentFile().mkdirs();
					}
					// createNewFile returns false when the file already exists; after a 5 ms pause
					// the existing file is opened without truncation.
					if (!downloadFile.createNewFile()) {// 文件已经存在了。
						Logger.d("createNewFile false wait 5ms ");
						downloadFile.createNewFile();
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}
						fos = new RandomAccessFile(downloadFile, MODE);
					} else {
						fos = new RandomAccessFile(downloadFile, MODE);
					}
				} catch (FileNotFoundException e1) {
					// The create-and-open is retried once after FileNotFoundException; if it fails
					// a second time, the code is 13.
					try {
						Logger.d("FileNotFoundException createNewFile false wait 5ms ");
						downloadFile.createNewFile();
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}
						fos = new RandomAccessFile(downloadFile, MODE);
					} catch (FileNotFoundException e2) {
						Logger.d("FileNotFoundException 文件创建失败" + e2.getMessage());
						return 13;
					}
				}
			}

			int bufferSize = BUFFER_SIZE;
			long tempLength = response.getEntity().getContentLength();
			// Example: a 2048-byte body gives a 2048-byte buffer; an unknown length (-1) or zero
			// falls back to 102400.
			bufferSize = Math.min(BUFFER_SIZE, (int) tempLength);
			if (bufferSize == 0 || bufferSize == -1) {
				bufferSize = BUFFER_SIZE;
			}
			byte[] buffer = new byte[bufferSize];
			int byteCount;
			// The counter starts from the saved offset, which is 0 for a new record or after a 200
			// reset, so each update stores the absolute number of bytes in the temp file.
			int comPleteSize = model.getCompleteSize();
			while ((byteCount = input.read(buffer)) != -1) {
				fos.write(buffer, 0, byteCount);
				comPleteSize += byteCount;
				// 每写入一部分文件时，就更新该文件的断点下载信息。
				dao.update(tempFilePath, comPleteSize);
			}

			/**
			 * 重命名文件
			 */
			// 结束后，删除对应的数据库信息，文件就重命名
			dao.delete(model);

			// The progress record is already deleted, so if both rename attempts fail and 12 is
			// returned, a later run finds no record and does not resume.
			if (!downloadFile.renameTo(file)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!downloadFile.renameTo(file)) {
					Logger.d("FileNotFoundException 文件重命名 错误");
					return 12;
				}
			}
			LogUtils.debugDownloadMsg("Download task success : " + mUrl);
			return 0;

		} catch (IllegalArgumentException e) {
			// HttpGet rejects a malformed URL with IllegalArgumentException, which maps to code 3.
			LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + "," + 3);
			e.printStackTrace();
			status = 3;
		} catch (SocketException e) {
			// SocketException and both timeout exceptions are IOException subclasses, so they are
			// caught before the IOException clause to keep their own codes (16, 7, 8).
			LogUtils.debugDownloadMsg("Download fail : SocketException : " + e.getMessage() + ";" + mUrl + "," + 3);
			e.printStackTrace();
			status = 16;
		} catch (ConnectTimeoutException e) {
			LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + mUrl + "," + 7);
			e.printStackTrace();
			status = 7;
		} catch (SocketTimeoutException e) {
			LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + mUrl + "," + 8);
			e.printStackTrace();
			status = 8;
		} catch (IOException e) {
			LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage() + e.toString() + mUrl + "," + "路径=" + tempFilePath + "错误号=" + 10);
			e.printStackTrace();
			status = 10;
		} catch (Exception e) {
			LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + e.getMessage() + mUrl + "," + 6);
			e.printStackTrace();
			status = 6;
		} finally {
			// The finally block also runs for the early returns inside try, such as a 404, so the
			// file, stream, database and client are released on those paths too.
			try {
				if (fos != null)
					fos.close();
				if (null != input)
					input.close();
				if(dao != null)
					dao.closeDatabase();
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
			}
		}
		// Only the catch blocks reach this line; every other path returns from inside the try.
		return status;
	}


	/**
	 * Builds a client with a 1 s wait for a pooled connection, 10 connections per route, HTTP/1.1,
	 * redirects followed, a 10 s read timeout and a 30 s connect timeout. In download these
	 * timeouts surface as codes 8 and 7.
	 */
	public HttpClient getHttpClient() {
		final HttpParams httpParams = new BasicHttpParams();
		// 从连接池获取连接的超时时间
		ConnManagerParams.setTimeout(httpParams, 1000);

		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(10));

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpClientParams.setRedirecting(httpParams, true);
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpClient client = new DefaultHttpClient(httpParams);

		return client;
	}
}
