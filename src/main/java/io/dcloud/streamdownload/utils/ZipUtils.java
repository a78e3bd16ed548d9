/*
 * Extracts every entry of a zip archive under a target folder, creating folders as needed and
 * overwriting files already there. Each entry's canonical destination is checked against the
 * folder before anything is written for it.
 */
package io.dcloud.streamdownload.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/**
	 * Unpacks the zip into the folder (which ends in "/"). An entry whose path leaves the folder is
	 * refused.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File folder = new File(folderPath);
		folder.mkdirs();
		// The trailing separator keeps a sibling such as /x/appOther from passing the prefix test
		// for /x/app.
		String base = folder.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File dest = new File(folder, entry.getName());
				if (!dest.getCanonicalPath().startsWith(base)) {
					throw new ZipException("entry outside the folder : " + entry.getName());
				}
				if (entry.isDirectory()) {
					dest.mkdirs();
					continue;
				}
				// Entries may arrive without entries for their folders, so the parent is made for
				// each file.
				dest.getParentFile().mkdirs();
				try (InputStream in = zf.getInputStream(entry)) {
					Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zf.close();
		}
	}
}
