package com.zalletix.xmpp.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays preloaded raw sounds from a SoundPool, and play() blocks its caller until the requested
 * sample has finished loading; on the thread that gets the load callbacks it waits on another thread.
 */
public class AudioRobot {
    private byte[] waitLock = new byte[0];
    private Map<Integer, Integer> loadMap = new HashMap<>();
    private Map<Integer, Integer> resources = new HashMap<>();

    private SoundPool pool;
    // where the pool delivers load callbacks: the creating thread's looper, else the main one
    private final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

    public AudioRobot(Context mContext, int[] load) {
        pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Maps the resource id back to its sample id once loading is done. play() polls
                // resources, so an entry only appears here after the load completes.
                resources.put(loadMap.get(sampleId), sampleId);
                loadMap.remove(sampleId);
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            }
        });
        for (int i : load) {
            loadMap.put(pool.load(mContext, i, 1), i);
            // Logs null for the load id because the sample is still loading when this runs.
            Log.e("", "load:" + i + " loadid:" + resources.get(i));
        }
    }

    public void pause() {
        if (pool != null) {
            pool.autoPause();
        }
    }

    public void resume() {
        if (pool != null) {
            pool.autoResume();
        }
    }

    public void play(final int load) {
        // the load callback runs on the pool's looper, so that thread must not wait: it waits on another
        if (resources.get(load) == null && Looper.myLooper() == looper) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    play(load);
                }
            }).start();
            return;
        }
        // block until the sample has finished loading or the pool is released
        while (resources.get(load) == null) {
            if (pool == null) {
                return;
            }
            synchronized (waitLock) {
                try {
                    // Every waiter is woken. Each waiter loops and checks again,
                    // because the sample it wants may not be the one that just finished.
                    // Checked again under the lock, so a load or release just before is not missed.
                    if (resources.get(load) == null && pool != null)
                        waitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        pool.play(resources.get(load), 1, 1, 1, -1, 1);
        Log.e("", "play:" + load + " playid:" + resources.get(load));
    }

    public void release() {
        Log.e("", "play release");
        // Clears pool after releasing it, so a blocked play() wakes up, sees null and returns
        // without playing.
        pool.release();
        pool = null;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

}
