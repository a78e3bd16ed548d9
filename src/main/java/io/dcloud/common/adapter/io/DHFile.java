package io.dcloud.common.adapter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.dcloud.common.DHInterface.ICallBack;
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
		Files.copy(new File(src).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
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

	/**
	 * Copies the file; the callback hears 1 on success, else 0 with the error.
	 * @return 1 on success, 0 on failure
	 */
	public static int copyFile(String src, String dest, ICallBack callBack) {
		try {
			copyFile(src, dest);
			if (callBack != null) {
				callBack.onCallBack(1, null);
			}
			return 1;
		} catch (IOException e) {
			if (callBack != null) {
				callBack.onCallBack(0, e.getMessage());
			}
			return 0;
		}
	}

	/** Writes the bytes from the offset on into a new file at the path. */
	public static boolean writeFile(byte[] data, int offset, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data, offset, data.length - offset);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies the folder's files into the other folder; false when one failed. */
	public static boolean copyDir(String src, String dest) {
		File[] children = new File(src).listFiles();
		boolean ok = children != null;
		new File(dest).mkdirs();
		for (int i = 0; children != null && i < children.length; i++) {
			String target = new File(dest, children[i].getName()).getPath();
			try {
				if (children[i].isDirectory()) {
					ok &= copyDir(children[i].getPath(), target);
				} else {
					copyFile(children[i].getPath(), target);
				}
			} catch (IOException e) {
				ok = false;
			}
		}
		return ok;
	}

	/** Deletes the file or folder on another thread; the callback hears whether it is gone. */
	public static void deleteAsync(final String path, final IAsyncCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				delete(path);
				if (callback != null) {
					callback.done(!new File(path).exists());
				}
			}
		}).start();
	}
}
