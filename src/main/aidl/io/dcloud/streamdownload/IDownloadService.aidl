package io.dcloud.streamdownload;

interface IDownloadService {
	String getAppRootUrl(String appid);
	void addSimpleFileTask(String url, int priority, String filePath, String token);
	void resetSimpleFileTaskPriority(String url, int priority);
	void addWgtFileTask(String appid, String url, int priority, String token);
	void resetWgtFileTaskPriority(String url, int priority);
	void scheduleAppTask(String appId);
	void setCurrentPage(String pageUrl);
	void removeAppTask(String appId);
	void resumeDownload(String appid);
	void commitPointData0(String appid, int sType, int cType, String extraParams);
	void commitPointData(String appid, String commitPTName, String delPTName, int sType, String extraParams0, String extraParams);
	void commitActivateData(String appid, String v);
}
