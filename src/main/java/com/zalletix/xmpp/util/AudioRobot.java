package com.zalletix.xmpp.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays preloaded raw sounds from a SoundPool, and play() blocks its caller until the requested
 * sample has finished loading.
 */
public class AudioRobot {
    private byte[] waitLock = new byte[0];
    private Map<Integer, Integer> loadMap = new HashMap<>();
    private Map<Integer, Integer> resources = new HashMap<>();

    private SoundPool pool;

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

    public void play(int load) {
        // block until the sample has finished loading or the pool is released
        while (resources.get(load) == null) {
            if (pool == null) {
                return;
            }
            synchronized (waitLock) {
                try {
                    // Every waiter is woken. Each waiter loops and checks again,
                    // because the sample it wants may not be the one that just finished.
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
