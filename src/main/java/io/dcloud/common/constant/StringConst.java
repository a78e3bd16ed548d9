package io.dcloud.common.constant;

public class StringConst {
	/**
	 * The stream apps' root folder, ending in "/". DeviceInfo.initPath sets it to the same folder
	 * as DeviceInfo.sBaseFsRootPath.
	 */
	public static String STREAMAPP_KEY_ROOTPATH = null;
}
