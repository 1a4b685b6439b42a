package com.velnovo.laoshibang.util;

import android.os.Environment;

import java.io.File;

/**
 * Lazily created holder of the app's folders under external storage; each folder is created on
 * first use.
 */
public class CacheFileDirUtil {
	private static CacheFileDirUtil cacheFileDirUtil=null;
	private String basePath;
	private String voiceCache;
	private String imgCache;
	private String download;
	private String dayisource;
	private String head;
	
	private CacheFileDirUtil(){
		// Each folder path is basePath plus one of the suffixes below, e.g. getImageCacheDir()
		// gives the external root followed by "/velnovo/images".
		basePath = Environment.getExternalStorageDirectory() + "/velnovo";
		voiceCache = "/voice";
		imgCache = "/images";
		download = "/download";
		dayisource="/dayisource";
		head = "/head";
		
		File f = new File(basePath + voiceCache);
		// mkdirs creates any missing parents, so "/velnovo" is created along with the first
		// subfolder.
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(basePath + imgCache);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(basePath + download);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(basePath + head);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(basePath + dayisource);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
	
	/**
	 * Not synchronized; this singleton is meant to be created from one thread.
	 */
	public static CacheFileDirUtil getInstance(){
		if(cacheFileDirUtil==null){
			cacheFileDirUtil=new CacheFileDirUtil();
		}
		return cacheFileDirUtil;
	}
	
	public String getVoiceCacheDir(){
		return basePath + voiceCache;
	}
	
	public String getImageCacheDir(){
		return basePath + imgCache;
	}
	
	public String getDownloadDir(){
		return basePath + download;
	}
	
	public String getDayiDir(){
		return basePath + dayisource;
	}
	
	public String getHeadDir(){
		return basePath + head;
	}
}
