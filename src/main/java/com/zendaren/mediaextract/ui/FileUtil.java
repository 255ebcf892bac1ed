package com.zendaren.mediaextract.ui;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * File names, sizes and deletion, with the clipboard of a file waiting to be pasted.
 */
public class FileUtil {

	private static File sFileToPaste;
	private static int sPasteMode;

	/**
	 * The last part of the path, with or without what follows its last dot.
	 */
	public static String getFileName(String path, boolean withExtension) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (!withExtension && dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * 1536 gives "1.5 KB".
	 */
	public static String getSizeStr(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = -1;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(size) + " " + units[unit];
	}

	/**
	 * Throws when the file is still there afterwards.
	 */
	public static void delete(File f) throws IOException {
		if (!f.delete()) {
			throw new IOException("Can't delete " + f.getAbsolutePath());
		}
	}

	public static File getFileToPaste() {
		return sFileToPaste;
	}

	public static void setPasteSrcFile(File f, int mode) {
		sFileToPaste = f;
		sPasteMode = mode;
	}

	public static int getPasteMode() {
		return sPasteMode;
	}
}
