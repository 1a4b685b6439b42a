/*
 * Keeps one shared instance that fixes a base folder on external storage, creates its voice,
 * images and download subfolders when first built, and then hands out their paths. Voice files are
 * named by a string's hash code, so the same string maps to the same cache path each time.
 */
package com.zalletix.xmpp.util;

import android.os.Environment;

import java.io.File;

/**
 * @说明: 使用单例模式管理文件
 * 1.为程序修改文件缓存提供服务
 * 2.为文件夹添加固定名字
 */
public class CacheFileDirUtil {
    private static CacheFileDirUtil cacheFileDirUtil = null;

    private String basePath = Environment.getExternalStorageDirectory() + "/zalletix/im";
    private String voiceCache = "/voice";
    private String imgCache = "/images";
    private String download = "/download";


    /**
     * Built lazily on the first call, and later calls get the same object, so the folders are
     * checked and made once per instance.
     */
    public static CacheFileDirUtil getInstance() {
        if (cacheFileDirUtil == null) {
            cacheFileDirUtil = new CacheFileDirUtil();
        }
        return cacheFileDirUtil;
    }

    private CacheFileDirUtil(){
        File file = new File(basePath + voiceCache);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(basePath+imgCache);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(basePath+download);
        if (!file.exists()) {
            file.mkdirs();
        }
    }


    public String getVoiceCacheDir() {
        return (basePath + voiceCache) ;
    }

    public String getImageCacheDir(){
        return  (basePath + imgCache);
    }

    public String getDownloadDir(){
        return (basePath + download);
    }


    /**
     * Returns null instead of a File when nothing is cached yet, so callers must check before
     * reading.
     */
    public File getVoiceCache(String fileBlock) {
        File file = new File(decodeVoiceCache(fileBlock));
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    public String decodeVoiceCache(String fileBlock) {
        // Example: a string whose hashCode is -42 maps to the voice folder plus "/-42".
        return getVoiceCacheDir() + "/" + fileBlock.hashCode();
    }

}
