/*
 * Plays mixed audio on its own thread by pulling 20 ms chunks from native code and writing them to
 * an AudioTrack. run may first wait for the recorder, then builds the track through newAudioTrack,
 * which walks AudioDeviceManager configs until one initializes. While mixPlaying is true, run
 * keeps the track's unplayed data near a threshold. The track is rebuilt when the device manager
 * asks for a reset or the play parameters differ from those saved at creation. Native
 * echo-cancellation state is recreated with each track and whenever needResetAec is set. stopPlay
 * ends the loop, after which the track is stopped and released.
 */
package com.lorlator.mobile.audio.render;

import android.annotation.SuppressLint;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.mictest.MicTestReport;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

@SuppressLint({ "NewApi", "Override" })
public class AudioPlayThread extends Thread
{
	private static final String TAG = "AudioPlayThread";

	// Static, so a request set from any thread applies to whichever play thread checks it next;
	// run clears it before the first track is made.
	public static boolean needResetAec = false;

	public static final int PLAYER_SAMPLER_RATE = 16000;
	// Volatile because stopPlay writes it from another thread while run and waitOrder read it.
	private volatile boolean mixPlaying;
	private boolean useStereoPlayer;

	private int source20msBuffSize;

	private AudioDeviceManager mADM = null;
	private AudioTrack mixPlayer = null;
	private int playerBufferSize = 0;
	// End of the written data, counted in frames rather than bytes so it can be compared with the
	// AudioTrack playback head.
	private int audioDataWritePos = 0;
	private int play20msBuffSize = 0;
	private int sourceByteCount = 2;
	// Sized by getOutChunkSize when a track is made; each pass fills and writes play20msBuffSize
	// bytes of it.
	private byte[] outChunk = null;
	private int outChunkSize = 0;
	// Counts consecutive 5 ms sleeps taken while the buffer is above threshold; it is reset on
	// every write.
	private int fullSleepCnt = 0;

	private static final boolean sPlayFromFile = false;
	private static final int sWavHeader = 0x2c;
	private String sPlayFileName = Environment.getExternalStorageDirectory() + "/audioorg.wav";
	private FileInputStream mPlayFile = null;

	private int filedStream = 0;
	private int filedChannel = 0;
	private int filedSampleRate = 0;
	private int filedSampleBit = 0;

	// Returns true only when a track was created, primed with silence and started playing. Native
	// mix AECM state is released first and recreated once a track exists.
	private boolean newAudioTrack()
	{
		Log.v(TAG, "Creating new AudioTrack");
		releaseNativeMixAecm();
		mADM = AudioDeviceManager.instance();
		int tryTime = 0;

		// Each failed attempt releases any half-built track, moves AudioDeviceManager to its next
		// config and sleeps 200 ms. The loop runs at least once and stops at the first initialized
		// track or after maxAudioTrackConfigNumber attempts.
		do
		{
			source20msBuffSize = mADM.getSource20msBuffSize();
			play20msBuffSize = mADM.getPlayer20msBuffSize();
			playerBufferSize = mADM.getProperAudioTrackBufferSize();
			Log.v(TAG, "about to new an audiotrack");
			mixPlayer = null;
			try
			{
				mixPlayer = new AudioTrack(mADM.getPlayStream(), mADM.getPlaySampleRate(),
						mADM.getPlayChannelConfig(), mADM.getPlaySampleBitConfig(), playerBufferSize,
						AudioTrack.MODE_STREAM);
			}
			catch (java.lang.IllegalArgumentException e)
			{
				Log.e(TAG, "AudioTrack: " + e.getMessage());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.wtf(TAG, "new AudioTrack encountered an unexpected exception");
			}
			// A track that was not created or is not initialized is released if present, and the
			// next config is tried.
			if ((mixPlayer == null) || (mixPlayer.getState() != AudioTrack.STATE_INITIALIZED))
			{
				Log.e(TAG, "Failed to create AudioTrack, " + mADM.getPlayDeviceInformation() + ", bufferSize="
						+ playerBufferSize);
				if (mixPlayer != null)
					mixPlayer.release();
				mixPlayer = null;
				mADM.switchToNextAudioTrackConfig();
				tryTime++;
				Log.e(TAG, "Still trying, trytime=" + tryTime);

				System.gc();
				try
				{
					sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.wtf(TAG, "sleep 200 encountered an unexpected exception");
				}
			}
		} while (mixPlayer == null && tryTime < mADM.maxAudioTrackConfigNumber());

		// During a mic test the last config tried, the attempt count and the success flag are
		// recorded, even when every attempt failed.
		if (SdkConfig.instance().isMicTest())
		{
			MicTestReport.mMap.put(MicTestReport.PLAYER_STREAM_TYPE, mADM.getPlayStream());
			MicTestReport.mMap.put(MicTestReport.PLAYER_SAMPLE_RATE, mADM.getPlaySampleRate());
			MicTestReport.mMap.put(MicTestReport.PLAYER_CHANNEL_CONFIG, mADM.getPlayChannelConfig());
			MicTestReport.mMap.put(MicTestReport.PLAYER_SAMPLEBIT_CONFIG, mADM.getPlaySampleBitConfig());
			MicTestReport.mMap.put(MicTestReport.PLAYER_BUFFER_SIZE, playerBufferSize);
			MicTestReport.mMap.put(MicTestReport.PLAYER_TRY_TIME, tryTime);
			MicTestReport.mMap.put(MicTestReport.PLAYER_CREATE_SUCCESS, (mixPlayer != null) ? 1 : 0);
		}

		if (mixPlayer == null)
		{
			Log.e(TAG, "Failed to create an AudioTrack, the AudioPlayThread is exiting");
		}
		else
		{
			Log.i(TAG,
					"mixPlayer created. " + AudioDeviceManager.audioTrackParameterToString(mixPlayer) + ",buffersize="
							+ playerBufferSize);
			// Saving the play parameters lets isParamsChanged detect later config changes and
			// tells stopMixPlayer which stream to unsolo.
			fileCurrentPlayParams(mixPlayer);
			mADM.setStreamSolo(mixPlayer.getStreamType(), true);
			savePlayMinBufferSize(playerBufferSize);

			AudioParams.inst().setAudioTrackSampleRate(mixPlayer.getSampleRate());

			createNativeMixAecm();
			outChunkSize = mADM.getOutChunkSize();
			outChunk = new byte[outChunkSize];

			tryTime = 0;
			Log.v(TAG, "read time = " + tryTime);

			/* fill the AudioTrack buffer with silence */
			mixPlayer.write(new byte[playerBufferSize], 0, playerBufferSize);

			try
			{
				mixPlayer.play();
			}
			catch (IllegalStateException ise)
			{
				return false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.wtf(TAG, "AudioTrack.play() encountered an unexpected exception");
			}
			// Counts the silence just written in frames. For example, a 6400-byte buffer with 2
			// bytes per sample and 1 channel gives 6400 / 2 / 1 = 3200 frames.
			audioDataWritePos = playerBufferSize / mADM.getPlaySampleByteCount() / mADM.getPlayChannelCount();

			mADM.markRecorderForResetIfNeeded();
			AudioParams ap = AudioParams.inst();
			if (ap != null)
			{
				ap.writeAudioDeviceCommand(1);
			}
			return true;
		}
		return false;
	}

	// Stops and releases the current track and unsolos the stream saved at its creation. An
	// IllegalStateException from stop is ignored so release still runs.
	private void stopMixPlayer()
	{
		if (mixPlayer != null)
		{
			mixPlayer.flush();
			try
			{
				mixPlayer.stop();
			}
			catch (IllegalStateException ise)
			{
				/* do nothing */

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.wtf(TAG, "AudioTrack.stop() encountered an unexpected exception");
			}
			mixPlayer.release();
			mixPlayer = null;
		}
		if (mADM != null)
		{
			mADM.setStreamSolo(filedStream, false);
		}
	}

	// Polls every 20 ms for at most 10000 rounds, about 200 seconds, until stopPlay is called or
	// the device manager no longer asks the player to wait.
	private void waitOrder()
	{
		for (int i = 0; i < 10000; ++i)
		{
			if (mixPlaying == false)
			{
				break;
			}
			if (mADM.shouldWaitOrder(0) == false)
			{
				Log.d(TAG, "AudioTrack waited " + i * 20 + "ms for AudioRecord to start");
				break;
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}

	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(-14);
		mADM = AudioDeviceManager.instance();

		if (mADM.shouldWaitOrder(0))
		{
			waitOrder();
			// If stopPlay came during the wait, the thread exits without creating a track.
			if (mixPlaying == false)
			{
				return;
			}
		}

		needResetAec = false;
		if (newAudioTrack())
		{
			mADM.setPlayerLooping(true);
			AudioParams ap = AudioParams.inst();
			int lowDelayMs = ap.getParamsFromIndex(20);
			play20msBuffSize = mADM.getPlayer20msBuffSize();
			// playerBufferSize 并不一定是 play20msBuffSize的倍数 所以作一个矫正
			int runTimeBufferThresholdInMs = playerBufferSize / play20msBuffSize * 20 - 20;
			// A low-delay value from parameter index 20 between 1 and 100 ms lowers the threshold
			// only while the AEC delay check is positive. A result under 60 ms falls back to 960
			// ms; if the check is not positive, the low-delay setting is cleared instead.
			if (lowDelayMs > 0 && lowDelayMs <= 100)
			{
				if (ap.checkAudioParamsAecDelay() > 0)
				{
					runTimeBufferThresholdInMs = runTimeBufferThresholdInMs - lowDelayMs;
					if (runTimeBufferThresholdInMs < 60)
					{
						Log.e(TAG,
								"error set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs
										+ " with lowDelayMs = " + lowDelayMs + ", playerBufferSize= " + playerBufferSize);
						runTimeBufferThresholdInMs = 960;
					}
					Log.d(TAG,
							"set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs + " with lowDelayMs = "
									+ lowDelayMs);
				}
				else
				{
					ap.clearLowDelaySetting();
					if (ap.checkAudioParamsAecDelay() <= 0)
					{
						Log.e(TAG, "params[SYS_DELAY] error!");
					}
				}
			}
			// Converts the threshold to frames, e.g. 16000 Hz * 180 ms / 1000 = 2880 frames.
			int runTimeBufferThresholdInSample = mADM.getPlaySampleRate() * runTimeBufferThresholdInMs / 1000;
			long lastWritingTime = SystemClock.uptimeMillis();

			Log.e(TAG, "AACTEST, entering audioplaythread loop");
			while (mixPlaying)
			{
				// The old track is stopped before a new one is built. If creation fails the thread
				// returns, and if stopPlay arrived meanwhile the loop exits without acknowledging
				// the reset.
				if (mADM.shouldResetPlayer() || isParamsChanged())
				{
					Log.v(TAG, "Switching mixplayer");
					stopMixPlayer();
					if (!newAudioTrack())
					{
						return;
					}
					if (!mixPlaying)
						break;
					mADM.setResetPlayerDone();
				}

				// Recreating the native AECM resets its state without touching the track.
				if (needResetAec)
				{
					Log.e("mark", "reset aec");
					releaseNativeMixAecm();
					createNativeMixAecm();
					needResetAec = false;
				}
				try
				{
					int curAudioDataPlayPos = mixPlayer.getPlaybackHeadPosition();
					int leftBytesInBuffer = audioDataWritePos - curAudioDataPlayPos;

					boolean bufferUnderrun = false;

					// The playback head has passed everything written, so the write position is
					// moved up to it and the underrun is reported along with the next write time.
					if (leftBytesInBuffer < 0)
					{
						audioDataWritePos = curAudioDataPlayPos;
						leftBytesInBuffer = 0;
						bufferUnderrun = true;
					}

					// Example with a 2880-frame threshold: 3000 pending frames 10 ms after the
					// last write cause a 5 ms sleep, while 2000 pending frames go straight to a
					// write.
					int timeElapsed = (int) (SystemClock.uptimeMillis() - lastWritingTime);

					// 尽量让playerBuffer处于一个低水位 防止发生网络抖动时 frame抖动导致的大面积卡顿
					// 每次最多休息5毫秒 距上次写入超过40ms或连续休息8次时 立刻写入
					if ((leftBytesInBuffer >= runTimeBufferThresholdInSample) && (fullSleepCnt < 8)
							&& (timeElapsed < 40))
					{
						sleep(5);
						fullSleepCnt++;
						continue;
					}
					fullSleepCnt = 0;

					int len = play20msBuffSize;
					lastWritingTime = SystemClock.uptimeMillis();

					// The track's sample rate and channel count are handed to
					// readNativeDataWithInfo with the request for len bytes into outChunk.
					int[] info = new int[2];
					info[0] = mixPlayer.getSampleRate();
					info[1] = mixPlayer.getChannelCount();

					readNativeDataWithInfo(info, outChunk, len);

					if (mPlayFile != null)
					{
						int outLen = 0;
						try
						{
							outLen = mPlayFile.read(outChunk, 0, len);
						}
						catch (IOException ie)
						{

						}
						catch (Exception e)
						{
							e.printStackTrace();
							Log.wtf(TAG, "mPlayFile.read encountered an unexpected exception!");
						}

						if (outLen != len)
						{
							try
							{
								mPlayFile.close();
								mPlayFile = null;
								mPlayFile = new FileInputStream(sPlayFileName);
								mPlayFile.skip(sWavHeader);
							}
							catch (IOException ie)
							{
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Log.wtf(TAG, "mPlayFile.read encountered an unexpected exception!");
							}
						}
					}

					int written = mixPlayer.write(outChunk, 0, len);
					AudioParams.inst().updatePlayerWriteTime(SystemClock.elapsedRealtime(), bufferUnderrun);
					// On a short or failed write the position is not advanced, so the next pass
					// measures the level from the earlier write position.
					if (written != len)
					{
						Log.e(TAG, "[audio-player] written error! written=" + written + ", len=" + play20msBuffSize);
						continue;
					}

					// Adds the written bytes as frames, keeping audioDataWritePos in the same unit
					// as the playback head.
					audioDataWritePos += written / mADM.getPlaySampleByteCount() / mADM.getPlayChannelCount();
				}
				catch (Exception e)
				{
					// An exception in one pass is logged and the loop continues with the next
					// pass.
					Log.e(TAG, "audio play encounter exception", e);
				}
			}
			mADM.setPlayerLooping(false);

			if (mADM != null)
			{
				mADM.setStreamSolo(mixPlayer.getStreamType(), false);
			}

			try
			{
				mixPlayer.flush();
				mixPlayer.stop();
				mixPlayer.release();
			}
			catch (IllegalStateException ise)
			{
				/* do nothing */

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.wtf(TAG, "AudioPlay.flush/stop/release() encountered an unexpected exception");
			}
			mixPlayer = null;
			Log.i(TAG, "stop mix player thread.");
		}
	}

	public AudioPlayThread(boolean useStereoAudioPlayer)
	{
		super("Audio Play Thread");
		Log.i(TAG, "AudioPlayThread constructor");
		useStereoPlayer = useStereoAudioPlayer;
		// Set before the thread starts so run enters its wait and play loops; stopPlay is the only
		// place that clears it.
		mixPlaying = true;
	}

	public void stopPlay()
	{
		Log.v(TAG, "stopPlay is called");
		mixPlaying = false;
	}

	private native void clearNativeData();

	private native int readNativeDataWithInfo(int[] infos, byte[] buf, int size);

	private native void savePlayMinBufferSize(int minBufferSize);

	private native void releaseNativeMixAecm();

	private native void createNativeMixAecm();

	private void fileCurrentPlayParams(AudioTrack at)
	{
		filedStream = at.getStreamType();
		filedSampleRate = at.getSampleRate();
		filedChannel = at.getChannelConfiguration();
		filedSampleBit = at.getAudioFormat();
		Log.v(TAG, "cur play format " + filedSampleRate + " " + filedChannel + " " + filedStream);
	}

	// Returns true when the channel config, stream, sample rate or sample format reported by
	// AudioDeviceManager differs from what was saved for the current track. With no manager it
	// reports no change.
	private boolean isParamsChanged()
	{
		if (mADM != null)
		{
			if ((mADM.getPlayChannelConfig() != filedChannel) || (mADM.getPlayStream() != filedStream)
					|| (mADM.getPlaySampleRate() != filedSampleRate) || (mADM.getPlaySampleBitConfig() != filedSampleBit))
			{
				return true;
			}
		}

		return false;
	}
}
