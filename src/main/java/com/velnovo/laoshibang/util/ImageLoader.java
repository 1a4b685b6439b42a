/*
 * Loads bitmaps by URL through three tiers: a memory LRU cache keyed by the URL's hash code, a
 * file named after that hash in the download's cache folder, and an HTTP GET. download returns a
 * cached bitmap at once, or else gives a DownloadTask to a two-thread pool. Each task puts its
 * Download in a shared queue, reports through the DownloadListener, and then removes itself from
 * the queue. cancelTask flags every queued Download. One lazily created instance holds the cache,
 * the pool and the queue.
 */
package com.velnovo.laoshibang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理图片缓存
 */
public class ImageLoader {
    private boolean debug = true;
    private final static String TAG = "s.ImageLoader";
    private ExecutorService mThreadPool = null;// 下载线程池
    /**
     * The queue holds each Download from the moment its task is created until run ends. Every
     * access synchronizes on the list itself.
     */
    private List<Download> queue;// 现在正在下载的队列
    private static ImageLoader loader = null;
    private LruCache<Integer, Bitmap> mMemoryCache;

    /**
     * 取消所有任务
     */
    public void cancelTask() {
        synchronized (queue) {
            for (Download d : queue) {
                if (debug) {
                    Log.d(TAG, "cancel download:" + d.getUrl());
                }
                // A task that has not started yet reports canceled. A running task stops writing
                // at its next read and deletes its partial file.
                d.isCancel = true;
            }
            queue.clear();
        }
    }

    private ImageLoader() {
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The cache budget is in bytes, because sizeOf counts bitmap bytes. For example, a 256 MB
        // heap limit gives a 16 MB cache.
        final int mCacheSize = maxMemory / 16;
        mMemoryCache = new LruCache<Integer, Bitmap>(mCacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // getByteCount is width times height times bytes per pixel. For example, a 100x100
                // ARGB_8888 bitmap counts 40000.
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue,
                    Bitmap newValue) {
            };
        };
        // At most two images download at once; any further tasks wait in the executor.
        mThreadPool = Executors.newFixedThreadPool(2);
        queue = new ArrayList<Download>();
    }

    public static ImageLoader instance() {
        if (loader == null) {
            loader = new ImageLoader();
        }
        return loader;
    }

    /**
     * A null return does not mean failure. The bitmap may still arrive through onLoad on a pool
     * thread, even when it only has to be read from the disk cache.
     */
    public Bitmap download(Download download, DownloadListener listener) {
        Bitmap bitmap = getBitmapFromMemCache(download.url);
        if (bitmap == null) {
            mThreadPool.execute(new DownloadTask(download, listener));
        }
        return bitmap;
    }

    public interface DownloadListener {
        public void failed(Download download);

        public void canceled(Download d);

        public void onLoad(Download download, Bitmap bitmap);

        public void buffered(Download download, int buffer, int total);
    }

    public static class Download {
        boolean isCancel = false;
        String url;
        String cacheDirs;
        Object tag;

        public String getLocalPath() {
            // The same URL in the same folder always maps to the same file, so the file acts as
            // the disk cache.
            return cacheDirs + "/" + url.hashCode();
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getCacheDirs() {
            return cacheDirs;
        }

        public void setCacheDirs(String cacheDirs) {
            this.cacheDirs = cacheDirs;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    class DownloadTask implements Runnable {
        Download download;// 下载
        DownloadListener listener;// 监听
        int totalByte;// 总下载字节数

        public DownloadTask(Download download, DownloadListener listener) {
            if (debug) {
                Log.d(TAG, "download image tag:" + download.tag);
            }
            this.download = download;
            this.listener = listener;
            this.totalByte = 0;
            synchronized (queue) {
                // The Download is queued here, before run, so cancelTask can reach a task that is
                // still waiting in the executor.
                queue.add(download);
            }
        }

        @Override
        public void run() {
            // An early cancel returns before the queue removal below, because cancelTask has
            // already emptied the queue.
            if (download.isCancel) {
                listener.canceled(download);
                return;
            }
            // A file that is missing or cannot be decoded yields null, so the image is fetched
            // again from the network.
            Bitmap bitmap = getBitmapFromFile(download.getLocalPath());
            if (bitmap == null) {
                if (debug) {
                    Log.d(TAG, "download from net tag:" + download.tag + " " + download.url);
                }
                InputStream in = null;
                FileOutputStream out = null;
                File file = null;
                HttpURLConnection conn = null;
                try {
                    file = new File(download.getLocalPath());
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    URL url = new URL(download.url);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    // 回调
                    if (listener != null) {
                        // A progress report of 0 out of 1 marks the start, before any response
                        // arrives.
                        listener.buffered(download, 0, 1);
                    }
                    if (conn.getResponseCode() != 200) {
                        // This removes an undecodable file left by an earlier attempt, so the
                        // check below finds no file.
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        if (debug) {
                            Log.e(TAG, "download failed");
                        }
                        listener.failed(download);
                    } else {
                        in = new BufferedInputStream(conn.getInputStream());
                        // getContentLength is -1 when the server sends no length, so the total
                        // passed to buffered can be -1.
                        int contentLength = conn.getContentLength();
                        int len;
                        out = new FileOutputStream(file);
                        byte[] buf = new byte[1024];// 循环读取输入流并写入缓存文件
                        int buffered = 0;
                        while ((len = in.read(buf)) != -1) {// 任务取消或线程中断时停止写入
                            if (download.isCancel) {
                                // Breaking out leaves a partial file; the check after the loop
                                // deletes it and reports canceled.
                                break;
                            }
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            out.write(buf, 0, len);
                            buffered += len;
                            totalByte += len;
                            if (listener != null) {
                                listener.buffered(download, buffered, contentLength);
                            }
                        }
                        out.flush();
                    }
                    if (file != null && file.exists()) {
                        // An empty file, for example one from a 200 response with no body, is also
                        // reported as canceled rather than failed.
                        if (download.isCancel || file.length() == 0
                                || Thread.currentThread().isInterrupted()) {
                            file.delete();
                            listener.canceled(download);
                        } else {
                            // If the bytes are not a valid image, decoding gives null; the file
                            // is removed and the listener is told of the failure.
                            bitmap = BitmapFactory.decodeFile(download.getLocalPath());
                            if (bitmap == null) {
                                file.delete();
                                listener.failed(download);
                            }
                        }
                    }
                } catch (IOException e) {
                    if (debug) {
                        Log.e(TAG, "download failed:" + e);
                    }
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    listener.failed(download);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (debug) {
                    Log.d(TAG, "use file cache tag:" + download.tag);
                }
            }
            if (bitmap != null) {
                // The bitmap reaches this point from either the disk or the network tier. It is
                // cached in memory before onLoad, so a later download call for the same URL
                // returns it at once.
                addBitmapToMemoryCache(download.url, bitmap);
                listener.onLoad(download, bitmap);
            }
            synchronized (queue) {
                // This removal happens on every path except the early cancel return.
                queue.remove(download);
            }

        }

    }

    public Bitmap getBitmapFromMemCache(String url) {
        // A null or empty URL returns null instead of looking up a key.
        return TextUtils.isEmpty(url) ? null : mMemoryCache.get(url.hashCode());
    }

    private void addBitmapToMemoryCache(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mMemoryCache.put(Integer.valueOf(url.hashCode()), bitmap);
        }
    }

    // 文件目录去找
    private Bitmap getBitmapFromFile(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        return b;
    }

    public void clearCache() {
        // Only the memory tier is cleared; the cached files on disk stay and are decoded again on
        // the next download.
        mMemoryCache.evictAll();
    }
}
