/*
 * Resolves an image URL to a local file, then either reports the file as already there or hands it
 * to DownloadCenter to fetch. The two URL-only overloads store the file in the image cache folder
 * under the URL's hash code; one of them also gives the block the tag's hash code. The id overload
 * takes its path from the caller, and grabLocalPic only decodes the cached file.
 */
package com.velnovo.laoshibang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvivio.download.DownloadCallback;
import com.obvivio.download.DownloadCenter;
import com.obvivio.download.FileBlock;

import java.io.File;

@Deprecated
public class ImageGrab {
    public static void grabPic(String picUrl, DownloadCallback callback){
        // The file name is the decimal hash code of the URL, so it may begin with a minus sign.
        String path = CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+picUrl.hashCode();
        File file = new File(path);
        FileBlock block = new FileBlock(picUrl, path, callback);
        if(file.exists()){
            // An existing file is reported complete at once, on the caller's thread, without
            // checking its contents.
            callback.completed(block);
        }else{
            DownloadCenter.instance().downFile(block);
        }
    }
    
    public static void grabPic(String tag, String picUrl, DownloadCallback callback){
        String path = CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+picUrl.hashCode();
        File file = new File(path);
        FileBlock block = new FileBlock(tag.hashCode(),picUrl, path, callback);
        if(file.exists()){
            callback.completed(block);
        }else{
            DownloadCenter.instance().downFile(block);
        }
    }

    public static Bitmap grabLocalPic(String picUrl){
        String path = CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+picUrl.hashCode();
        // decodeFile gives null when the file is missing or cannot be decoded.
        Bitmap b = BitmapFactory.decodeFile(path);
        return b;
    }
    
    public static void grabPic(int id, String picUrl, String path, DownloadCallback callback){
        File file = new File(path);
        FileBlock block = new FileBlock(id,picUrl, path, callback);
        if(file.exists()){
            callback.completed(block);
        }else{
            DownloadCenter.instance().downFile(block);
        }
    }
}
