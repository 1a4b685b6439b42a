/*
 * Starts an AMR recording into the voice cache on a long press and ends it when the finger lifts
 * or the touch is cancelled. A lift keeps a take of one second or more, disables the button and
 * passes the length and path to the listener. A cancel, a too-short take or a failed stop deletes
 * the file. The recorder field doubles as the flag that tells onTouchEvent a take is running.
 */
package com.velnovo.laoshibang.ui.widget.recoder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velnovo.laoshibang.util.CacheFileDirUtil;

import java.io.File;

/**
 * Hold to record a voice question (AMR), release to finish: the listener gets the length in
 * seconds and the file. A recording under a second is dropped. After a recording the button stays
 * disabled until the caller deletes it and enables the button again.
 */
public class AudioRecorderButton extends Button implements View.OnLongClickListener {

	public interface AudioFinishRecorderListener {
		void onFinish(float seconds, String filePath);
	}

	private static final float MIN_SECONDS = 1f;
	private AudioFinishRecorderListener listener;
	private MediaRecorder recorder;
	private String filePath;
	private long startTime;

	public AudioRecorderButton(Context context) {
		this(context, null);
	}

	public AudioRecorderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(this);
	}

	public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onLongClick(View v) {
		// Named by the current time in milliseconds, so successive takes get distinct files in the
		// same directory.
		File f = new File(CacheFileDirUtil.getInstance().getVoiceCacheDir(), System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(f.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			filePath = f.getAbsolutePath();
			startTime = SystemClock.elapsedRealtime();
			setPressed(true);
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			Toast.makeText(getContext(), "无法录音，请检查录音权限", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The button's own handling runs first, so long-press detection and the pressed state keep
		// working.
		boolean handled = super.onTouchEvent(event);
		int action = event.getAction();
		if (recorder != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			stop(action == MotionEvent.ACTION_UP);
		}
		return handled;
	}

	private void stop(boolean keep) {
		float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
		try {
			recorder.stop();
		} catch (RuntimeException e) { // no data was recorded yet
			// A failed stop leaves no usable audio, so the take is discarded whatever the touch
			// action was.
			keep = false;
		}
		recorder.release();
		recorder = null;
		setPressed(false);
		// E.g. a 0.6 s hold is under the 1 s minimum, so its file is deleted with a toast, while a
		// 1.5 s hold is kept.
		if (keep && seconds < MIN_SECONDS) {
			keep = false;
			Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
		}
		if (!keep) {
			new File(filePath).delete();
		} else {
			setEnabled(false);
			if (listener != null) listener.onFinish(seconds, filePath);
		}
	}
}
