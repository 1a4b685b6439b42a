/*
 * Runs a microphone loopback test on a YYMedia instance and keeps its results in the static map
 * held by MicTestReport. StartMicTest creates and binds the media object. Only when the bind
 * callback fires does MicTesting apply the settings, start recording and turn on the audio loop,
 * after which started is set. StopMicTest undoes that setup only when started is true, then always
 * releases the media object. Because MicTesting clears the map, report values written before the
 * test starts are lost.
 */
package com.lorlator.mobile.audio.mictest;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.util.Log;

import java.util.HashMap;

public class MicTest
{
	public static final String TAG = "AudioMicTest";

	private YYMedia mMedia = null;
	Context mContext = null;
	YYMedia.LocalSpeakVolListener mListener = null;

	private int[] mKeys = null;
	private int[] mValues = null;

	private boolean started = false;

	public MicTest(Context context)
	{
		mContext = context;
	}

	public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener)
	{
		this.mListener = listener;
	}

	/** should invoke before invoking StartMicTest */
	public void setCallConfig(int[] keys, int[] values)
	{
		Log.e(TAG, "[MicTest] setCallConfig");
		mKeys = keys;
		mValues = values;
	}

	/**
	 * Adds the current AudioManager mode under ADM_MODE, logs every entry and returns the shared
	 * static map itself rather than a snapshot.
	 */
	public HashMap<Integer, Integer> getMicTestReport()
	{
		AudioManager adm = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		MicTestReport.mMap.put(MicTestReport.ADM_MODE, adm.getMode());
		MicTestReport.showMicTestReport();
		return MicTestReport.mMap;
	}

	public void setUserAnswer(boolean ansYes)
	{
		MicTestReport.mMap.put(MicTestReport.PLAYER_USER_ANSWER_YES, ansYes ? 1 : 0);
	}

	public void setMicMaxVol(int max)
	{
		MicTestReport.mMap.put(MicTestReport.RECORDER_MAX_VOL, max);
	}

	private void MicTesting()
	{
		// Clearing here also drops a user answer or max volume stored before this test began.
		MicTestReport.mMap.clear();
		if (mKeys != null && mValues != null)
		{
			mMedia.setCallConfig(mKeys, mValues);
		}

		mMedia.enableMicTest(true);
		mMedia.setVadConfig(1200, 400);
		mMedia.enableAGC(true, 255);
		mMedia.enableCompactVoiceHeader(true);
		mMedia.setBufferSize(500, 8000);
		mMedia.setJBMaxDelay(5000);
		mMedia.setJBMinDelay(300);

		// The speakerphone is forced off and then read back, so AEC is enabled only if the device
		// still reports the speaker on.
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioMgr.setSpeakerphoneOn(false);

		boolean isSpeakerOn = audioMgr.isSpeakerphoneOn();
		mMedia.enableAEC(isSpeakerOn);

		if (YYMedia.MODELS_STEREO_ONLY.contains(Build.MODEL))
		{
			Log.e(TAG, "[audiosdk]use stereo player.");
			mMedia.setStereoPlayer(true);
		}

		updateAecmRoutingMode();

		mMedia.setIsCaller(true);
		mMedia.setIsGroupCall(false);
		mMedia.enableVoipCall(false);
		mMedia.setNewEncoderType(1);

		// Recording and the loop start only after startMedia. The listener is read here, so one
		// set through setLocalSpeakVolListener later is not passed on.
		mMedia.startMedia();

		mMedia.startRecord();
		mMedia.enableAudioLoop(true);
		mMedia.setLocalSpeakVolListener(mListener);
	}

	public void StartMicTest()
	{
		Log.d(TAG, "StartMicTest");
		mMedia = new YYMedia(mContext);
		mMedia.bind(new YYMedia.OnMediaServiceBoundListener()
		{
			@Override
			public void onMediaServiceBound()
			{
				Log.d(TAG, "onMediaServiceBound");
				MicTesting();
				started = true;
			}
		});
	}

	public void StopMicTest()
	{
		Log.d(TAG, "StopMicTest");
		if (mMedia != null)
		{
			// If the bind callback never ran, nothing was started, so only release is called.
			if (started)
			{
				mMedia.enableAGC(false, 0);
				mMedia.setSoundTouchEffect(false, 0.0f);
				mMedia.enableMicTest(false);
				mMedia.enableAudioLoop(false);
				mMedia.stopRecord();
				Log.e(TAG, "[call-control]stopRecord.");

				mMedia.disconnect();
				mMedia.stopMedia();
				started = false;
			}
			mMedia.release();
			mMedia = null;
		}
	}

	/**
	 * Picks the AECM routing mode from the current output: 3 when the speakerphone is on, 0 for a
	 * wired headset or Bluetooth A2DP, and 1 otherwise. Nothing is set when the media service is
	 * not ready.
	 */
	@SuppressWarnings("deprecation")
	private void updateAecmRoutingMode()
	{
		if (mMedia != null && mMedia.IsServiceOK())
		{
			AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			if (audioMgr.isSpeakerphoneOn())
			{
				mMedia.setAecMRoutingMode(3);
				Log.i(TAG, "[call_control]set AECM mode=3 for speaker");
			}
			else
			{
				if (audioMgr.isWiredHeadsetOn() || audioMgr.isBluetoothA2dpOn())
				{
					mMedia.setAecMRoutingMode(0);
					Log.i(TAG, "[call_control]set AECM mode=0 for headset");
				}
				else
				{
					mMedia.setAecMRoutingMode(1);
					Log.i(TAG, "[call_control]set AECM mode=1 for earphone");
				}
			}
		}
		else
		{
			Log.w(TAG, "mMedia = null");
		}
	}

}
