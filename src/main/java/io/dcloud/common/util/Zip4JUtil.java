package io.dcloud.common.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Zip4JUtil {
	/** Unpacks the zip into the folder, with its password when it has one (null for none). */
	public static void upZipFileWithPassword(File zipFile, String folderPath, String password) throws ZipException {
		ZipFile zip = password != null && password.length() > 0 ? new ZipFile(zipFile, password.toCharArray()) : new ZipFile(zipFile);
		zip.extractAll(folderPath);
	}
}
