package io.dcloud.common.adapter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.dcloud.common.util.IOUtil;

public class DHFile {

	public static byte[] readAll(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		return IOUtil.getBytes(new FileInputStream(file));
	}

	public static void copyFile(String src, String dest) throws IOException {
		File destFile = new File(dest);
		if (destFile.getParentFile() != null) {
			destFile.getParentFile().mkdirs();
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(destFile);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Deletes the file or the whole folder. */
	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
