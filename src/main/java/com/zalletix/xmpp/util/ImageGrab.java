/*
 * Fetches images by URL through a disk cache in the image folder, keyed on the URL's hash code.
 * When the file exists, completed is called at once on the caller's thread. Otherwise the block
 * goes to the download center. grabLocalPic only reads that path.
 */
package com.zalletix.xmpp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvivio.download.DownloadCallback;
import com.obvivio.download.DownloadCenter;
import com.obvivio.download.FileBlock;

import java.io.File;

public class ImageGrab {
    public static void grabPic(String baseUrl, DownloadCallback callback) {
        String cacheName = CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+baseUrl.hashCode();
                File cache = new File(cacheName);
        FileBlock block = new FileBlock(baseUrl,cacheName,callback);

        if(cache.exists()){
            callback.completed(block);
        }else{
            DownloadCenter.instance().downFile(block);
        }
    }
    public static void grabPic(String flag,String baseUrl, DownloadCallback callback) {
        String cacheName = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + baseUrl.hashCode();
        File cache = new File(cacheName);
        // Here the block also gets the flag's hash, but the cache path still depends on the URL
        // alone.
        FileBlock block = new FileBlock(flag.hashCode(), baseUrl, cacheName, callback);

        if (cache.exists()) {
            callback.completed(block);
        } else {
            DownloadCenter.instance().downFile(block);
        }
    }

    public static Bitmap grabLocalPic(String baseUrl) {
        String cacheName = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + baseUrl.hashCode();
        // decodeFile yields null when no cached file can be decoded.
        return BitmapFactory.decodeFile(cacheName);
    }
}
