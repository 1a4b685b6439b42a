package com.velnovo.laoshibang.download;

import com.velnovo.laoshibang.util.CacheFileDirUtil;

import java.io.File;

/**
 * Folders of the offline course videos: one per grade and subject under the app's download folder.
 */
public class DownloadUtils {

	/**
	 * Returns the grade/subject path under the download folder even when the folder already exists
	 * or mkdirs fails.
	 */
	public static String createFile(String grade, String subject) {
		File dir = new File(CacheFileDirUtil.getInstance().getDownloadDir(), grade + "/" + subject);
		dir.mkdirs();
		return dir.getPath();
	}

	public static void deleteFileFromDisk(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File f : children) deleteFileFromDisk(f);
		file.delete();
		// Also deletes the .tmp of an unfinished download saved at this path.
		new File(file.getPath() + ".tmp").delete();
	}
}
