package com.velnovo.laoshibang.ui.widget.recoder;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * One shared player for the voice clips of questions and answers (a local file or a URL).
 */
public class MediaManager {

	private static MediaPlayer mPlayer;

	/** Plays from the start; the listener is also called when the clip can't be played. */
	public static void playSound(String path, MediaPlayer.OnCompletionListener onCompletion) {
		// The player is made once with its listeners; later calls reset it to idle before a new
		// source.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes MediaPlayer call the completion listener after an
					// error.
					return false; // false: the player goes on to onCompletion
				}
			});
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts once prepareAsync has finished.
					mp.start();
				}
			});
		} else {
			mPlayer.reset();
		}
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Replaced on every call, so only the latest caller hears of completion.
			mPlayer.setOnCompletionListener(onCompletion);
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure before preparing is reported as completion too.
			if (onCompletion != null) onCompletion.onCompletion(mPlayer);
		}
	}

	public static boolean isPlay() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public static void pause() {
		if (isPlay()) mPlayer.pause();
	}

	public static void release() {
		if (mPlayer != null) {
			mPlayer.release();
			// The next playSound builds a new player.
			mPlayer = null;
		}
	}
}
