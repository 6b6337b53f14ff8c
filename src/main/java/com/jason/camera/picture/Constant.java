package com.jason.camera.picture;

import java.io.File;

public class Constant {

	/**
	 * Deletes a file, or a folder with all it holds; a null or missing path does nothing.
	 */
	public static void deleteFile(String path) {
		if (path == null)
			return;
		File file = new File(path);
		// listFiles gives null for a plain file or a missing path, so only folders recurse.
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i].getPath());
			}
		}
		file.delete();
	}
}
