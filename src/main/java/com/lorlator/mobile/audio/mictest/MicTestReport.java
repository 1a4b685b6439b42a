/*
 * Holds the integer keys 0 through 17 for one process-wide static map, where the mic test and the
 * audio player record recorder, player and audio mode results. Every writer and reader shares the
 * same entries, and MicTest clears the map when a test starts.
 */
package com.lorlator.mobile.audio.mictest;

import com.lorlator.mobile.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MicTestReport
{
	public static final String TAG = "AudioMicTest";

	public final static int RECORDER_MIC_TYPE = 0;
	public final static int RECORDER_SAMPLE_RATE = 1;
	public final static int RECORDER_CHANNEL_CONFIG = 2;
	public final static int RECORDER_SAMPLEBIT_CONFIG = 3;
	public final static int RECORDER_BUFFER_SIZE = 4;
	public final static int RECORDER_CREATE_SUCCESS = 5;
	public final static int RECORDER_MAX_VOL = 6;
	public final static int RECORDER_TRY_TIMES = 7;
	public final static int RECORDER_ALLZERO_DATA = 8;

	public final static int PLAYER_STREAM_TYPE = 9;
	public final static int PLAYER_SAMPLE_RATE = 10;
	public final static int PLAYER_CHANNEL_CONFIG = 11;
	public final static int PLAYER_SAMPLEBIT_CONFIG = 12;
	public final static int PLAYER_BUFFER_SIZE = 13;
	public final static int PLAYER_CREATE_SUCCESS = 14;
	public final static int PLAYER_TRY_TIME = 15;
	public final static int PLAYER_USER_ANSWER_YES = 16;

	public final static int ADM_MODE = 17;

	public static final HashMap<Integer, Integer> mMap = new HashMap<Integer, Integer>();

	/**
	 * Logs each key and value in HashMap iteration order, which need not follow key order.
	 */
	public static void showMicTestReport()
	{
		Iterator<Map.Entry<Integer, Integer>> iter = mMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Integer, Integer> entry = iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			Log.i(TAG, "showMicTest:key=" + key + ":" + value);
		}
	}
}
