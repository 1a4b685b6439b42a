/*
 * Static settings read across the app: debug, release and tracking flags, the target question
 * photo size, and where the head image is cached.
 */
package com.velnovo.laoshibang;

import com.velnovo.laoshibang.util.CacheFileDirUtil;

public class Config {
	public static boolean isDebug = false;
	public static boolean isRelease = true;
	public static boolean isTrack = true;
	/** Target size of question photos (W >= H). */
	public static int DEFAULT_W = 480;
	public static int DEFAULT_H = 360;
	/**
	 * Built once, when Config is first loaded, so a later change to the head directory does not
	 * reach this path.
	 */
	public static String HEAD_PATH = CacheFileDirUtil.getInstance().getHeadDir() + "/head.jpg";
}
