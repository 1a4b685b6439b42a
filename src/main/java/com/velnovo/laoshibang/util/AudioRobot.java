/*
 * Loads a set of sound resources into a one-stream SoundPool and plays them in a loop by resource
 * id. The load-complete callback records which sample id belongs to each resource and wakes
 * callers blocked in play. Those callers wait on a shared lock until their sample is ready, or
 * until release clears the pool.
 */
package com.velnovo.laoshibang.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AudioRobot {
	private byte[] lock = new byte[0];

	private Map<Integer, Integer> loadMap = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> resources = new HashMap<Integer, Integer>();;

	private SoundPool pool = null;

	public AudioRobot(Context mContext, int[] load) {
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// loadMap is keyed by the sample id that pool.load returns. Each finished load
				// moves from loadMap into resources, which is keyed by resource id.
				resources.put(loadMap.get(sampleId), sampleId);
				loadMap.remove(sampleId);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		});
		for (int i : load) {
			loadMap.put(pool.load(mContext, i, 1), i);
			Log.e("", "load:" + i + " loadid:" + resources.get(i));
		}
	}

	/**
	 * 暂停
	 */
	public void pause() {
		if (pool != null) {
			pool.autoPause();
		}
	}

	/**
	 * 继续
	 */
	public void resume() {
		if (pool != null) {
			pool.autoResume();
		}
	}

	/**
	 * 播放
	 */
	public void play(int load) {
		while (resources.get(load) == null) {
			if (pool == null) {
				return;
			}
			synchronized (lock) {
				try {
					// checked again under the lock, so a load or release between the first check
					// and here is not missed
					if (resources.get(load) == null && pool != null)
						lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		// A loop value of -1 repeats the sound until it is stopped or paused. Both volumes and the
		// playback rate are 1.
		pool.play(resources.get(load), 1f, 1f, 1, -1, 1);
		Log.e("", "play:" + load + " playid:" + resources.get(load));
	}

	/**
	 * 释放资源
	 */
	public void release() {
		Log.e("", "play release");
		pool.release();
		pool = null;
		// Waiting callers wake up, see that pool is null and return instead of playing.
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
