package io.dcloud.streamdownload;

public interface DownloadTaskCallback {
	/**
	 * @param status 1 success, 2 failure, 3 not found
	 * @param errCode the download code of FileDownloadTask
	 */
	void onDownloadFinish(String url, String filePath, String flag, int status, int errCode);
}
