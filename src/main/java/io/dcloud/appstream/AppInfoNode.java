/*
 * Mutable record of one stream app; the launcher activity reads it from the manager and changes
 * its install state and start time in place.
 */
package io.dcloud.appstream;

public class AppInfoNode {

	public String sAppName;
	public String sAppSummary;
	public String sSortIndexes;
	public String sAppid;
	public String sIconPath;
	public String sVersion;
	public String sAppDownloadSize;
	public long lApplicationSize;
	public String sAppUrl;
	/**
	 * Holds one of the APPINSTALLSTATE constants below; the launcher downloads any app whose state
	 * is not INSTALLED.
	 */
	public int nInstallState;
	public long startTime;
	public long lAppRunTimes;
	public String slastRunDate;

	public static final int APPINSTALLSTATE_UNINSTALL = 0;

	public static final int APPINSTALLSTATE_DOWNLOADING = 2;

	public static final int APPINSTALLSTATE_INSTALLED = 3;

	public boolean bIsStoreUp;

	public String sLocalVersion; // 标识应用的版本

}
