/*
 * Wraps one MediaRecorder and one MediaPlayer behind a single object and reports their events
 * through an optional IState callback. recorder() resets any playback, rebuilds the recorder from
 * the configured format, encoder, rate and output file, and starts it; stopRecorder() stops it and
 * turns the start timestamp into a duration. play() stops a running recording, creates the player
 * on first use, then either toggles off the same path, re-prepares it, or loads a new local file
 * or URL. Playback itself starts in the prepared callback, and status and currentPath carry the
 * state shared between these paths.
 */
package com.zalletix.xmpp.component.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioMessage implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

	/** 音频抽样频率 **/
	private int SamplingRate = 16000;

	private int outputFormat = MediaRecorder.OutputFormat.AMR_WB;
	private int audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;

	private MediaRecorder mediaRecorder;

	private String outputFile = Environment.getExternalStorageDirectory().getPath()+"/tmp";

	/**
	 * Holds the STATE_ constants; play reads it only to decide whether a running recording must be
	 * stopped first.
	 */
	private int status = 0;
	
	/**
	 * Start time in epoch ms while recording, elapsed ms after a successful stop, and 0 after
	 * setup or a failed stop.
	 */
	private long recorderTime;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Path of the loaded source; cleared by clearMediaPlayer but kept after a toggle stop, so the
	 * same path can be prepared again.
	 */
	private String currentPath;
	
	private int model = MODE_LOCAL;//1 play remote resource ;2 play local resource
	
	private static final int MODE_NET=1;
	private static final int MODE_LOCAL=2;
	
    private static final int STATE_IDLE=0x00;
    private static final int STATE_RECORDER_START=0x01;
    private static final int STATE_RECORDER_STOP=0x02;
	
	
	/**
	 * Only for THREE_GPP: picks 44100 Hz when true and 22050 Hz otherwise.
	 */
	private boolean hi = false;
	
	private IState iState;
	
	public void setOutputFile(String outputFile){
		this.outputFile = outputFile;
	}
	
	public String getOutputFile(){
		return this.outputFile;
	}
	
	public void setAudioEncoder(int audioEncoder){
		this.audioEncoder = audioEncoder;
	}
	
	public void setOutputFormat(int outputFormat){
		this.outputFormat = outputFormat;
	}
	
	public void setSamplingRate(int SamplingRate){
		this.SamplingRate = SamplingRate;
	}

	private void initRecorder(){
		// reset returns a reused recorder to its initial state, so every setter below must run
		// again, with the source set before the format and the format before the encoder and
		// output file.
		if(mediaRecorder != null)
			mediaRecorder.reset();
		else
			mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// THREE_GPP is paired with AAC, and every other format uses the encoder and sampling rate
		// configured through setAudioEncoder and setSamplingRate.
		if(outputFormat == MediaRecorder.OutputFormat.THREE_GPP){
			mediaRecorder.setAudioSamplingRate(hi?44100:22050);//高音质：44100；低声质22050
			mediaRecorder.setOutputFormat(outputFormat);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}else{
			mediaRecorder.setAudioSamplingRate(SamplingRate);
			mediaRecorder.setOutputFormat(outputFormat);
			mediaRecorder.setAudioEncoder(audioEncoder);
		}
		mediaRecorder.setOutputFile(outputFile);
		// When this limit is hit the recorder stops itself and reports through onInfo, which only
		// logs, so the listener gets no RECORDER_STOP.
		mediaRecorder.setMaxDuration(10 * 60 * 1000);//: 600s
		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);
		resetTimer();
	}

	private void resetTimer(){
		recorderTime = 0;
	}
	
	public void setState(IState iState){
		this.iState = iState;
	}
	
	private void initPlayer(){
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener(){

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.e("", "player info:"+what);
				return true;
			}
			
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("", "player onError:"+what);
				// The path is captured before clearMediaPlayer nulls currentPath; returning true
				// marks the error handled, so the completion listener is not also called.
				String path = currentPath;
				clearMediaPlayer();
				if(iState != null)iState.state(IState.PLAY_ERROR, path);
				return true;
			}
			
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.e("", "player complete");
				String path = currentPath;
				clearMediaPlayer();
				if(iState != null)iState.state(IState.PLAY_STOP, path);
			}
			
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts here rather than in play, because prepareAsync returns before
				// the player is ready.
				mediaPlayer.start();
				if(iState != null)iState.state(IState.PLAY_START, currentPath);
			} 
			
		});
		
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.e("", "player seek complete!");
			}
			
		});
		
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.e("", "updateBuffer "+percent+"% duration:"+mp.getDuration());
			}
			
		});
	}
	
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e("", "recorder onError :what:"+what+" extra:"+extra);
		// Only reports the error; the recorder is not released and status is left unchanged.
		if(iState != null)iState.state(IState.RECORDER_ERROR, null);
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.e("", "recorder onInfo:what:"+what+" extra:"+extra);
	}
	
	public void recorder(){
		// Resets any playback without a PLAY_STOP callback.
		clearMediaPlayer();
		initRecorder();
		try {
			Log.e("", "recorder prepare:"+System.nanoTime()+"|"+System.currentTimeMillis());
			mediaRecorder.prepare();
			Log.e("", "recorder startre:"+System.nanoTime()+"|"+System.currentTimeMillis());
			mediaRecorder.start();
			// Stored as a start timestamp; stopRecorder subtracts it from the stop time.
			recorderTime = System.currentTimeMillis();
			if(iState != null)iState.state(IState.RECORDER_START, null);
			status = STATE_RECORDER_START;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is dropped, so getMaxAmplitude returns 0, stopRecorder does
			// nothing, and no IState callback is sent.
			mediaRecorder.release();
			mediaRecorder = null;
			status = STATE_IDLE;
		}
	}

	public void stopRecorder(){
		if(mediaRecorder != null){
			try {
				mediaRecorder.stop();
				Log.e("", "recorder stop1:"+recorderTime);
				// Started at 1000 ms and stopped at 4500 ms gives 3500 ms; the recorder is kept
				// rather than released, so the next initRecorder resets and reuses it.
				recorderTime = System.currentTimeMillis()-recorderTime;
				Log.e("", "recorder stop2:"+recorderTime);
				status = STATE_RECORDER_STOP;
				if(iState != null)iState.state(IState.RECORDER_STOP, null);
			} catch (Exception e) {
				e.printStackTrace();
				mediaRecorder.release();
				mediaRecorder = null;
				recorderTime = 0;
				status = STATE_IDLE;
				if(iState != null)iState.state(IState.RECORDER_ERROR, null);;
			}
		}
	}

	private void checkModel(){
		// Any path containing a scheme separator counts as remote: an http URL gives MODE_NET, a
		// file path such as /sdcard/a.amr gives MODE_LOCAL.
		model = currentPath.contains("://")?MODE_NET:MODE_LOCAL;
	}
	
	private void clearMediaPlayer(){
		if(mediaPlayer != null){
			currentPath = null;
			mediaPlayer.reset();
		}
	}
	
	public void play(String path){
		if(TextUtils.isEmpty(path))return;
		// Playing the path that is already playing acts as a stop; currentPath stays set, so the
		// next play of it takes the prepare-only branch below from the stopped state.
		if(mediaPlayer != null && mediaPlayer.isPlaying() && path.equals(currentPath)){
			mediaPlayer.stop();
			if(iState != null)iState.state(IState.PLAY_STOP, path);
		}else{
			if(status == STATE_RECORDER_START)stopRecorder();
			if(mediaPlayer == null)initPlayer();
			Log.e("", "play:"+path+" currentPath:"+currentPath);
			try {
				// The same path is still set as the data source, so preparing again is all that is
				// needed.
				if(!TextUtils.isEmpty(currentPath) && currentPath.equals(path))
					mediaPlayer.prepareAsync();
				else{
					mediaPlayer.reset();
					currentPath = path;
					checkModel();
					if(model == MODE_LOCAL){
						// MediaPlayer lets the caller close the descriptor once setDataSource
						// returns, which is why the stream is closed straight after.
						FileInputStream fis = new FileInputStream(currentPath);
						try {
							mediaPlayer.setDataSource(fis.getFD());
						} finally {
							fis.close();
						}
					}else
						mediaPlayer.setDataSource(currentPath);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();
				}
			} catch (FileNotFoundException e) {
				Log.e("", "FileNotFound.");
				if(iState != null)iState.state(IState.PLAY_ERROR, path);
			} catch (IllegalArgumentException e) {
				Log.e("", "setDataSource failed.");
				if(iState != null)iState.state(IState.PLAY_ERROR, path);
			} catch (IllegalStateException e) {
				Log.e("", "IllegalState.");
				if(iState != null)iState.state(IState.PLAY_ERROR, path);
			} catch (IOException e) {
				Log.e("", "prepare fails");
				if(iState != null)iState.state(IState.PLAY_ERROR, path);
			}
		}
	}
	
	/**
	 * A non-null recorder's peak window restarts on each call, so the poll interval sets what one
	 * reading covers.
	 */
	public int getMaxAmplitude(){
		return mediaRecorder == null?0:mediaRecorder.getMaxAmplitude();
	}
	
	public long getDuration(){
		return recorderTime;
	}
}
