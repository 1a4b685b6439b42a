/*
 * Runs one dictation session in a bottom sheet. Once the activity is created, it starts the
 * platform recognizer for free-form Mandarin with partial results, and the fragment itself
 * receives every recognition callback. Each result is diffed against the text already forwarded,
 * so candidate() gets only the new tail. The final result sends its remaining tail to ultimate()
 * before the sheet animates away. The status text follows the session's stages, and onDestroy
 * releases the recognizer.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.component.tracker.PageInfo;

import java.util.ArrayList;

/**
 * Dictation sheet over the platform's speech recogniser: new words reach candidate() as they are
 * heard and the rest of the final text reaches ultimate(); a tap on the panel stops listening.
 */
public class RecorderFragment extends PopBottomFragment implements RecognitionListener {

	public interface RecognizerCallback {
		void ultimate(String result);

		void candidate(String result);
	}

	private RecognizerCallback callback;
	private SpeechRecognizer recognizer;
	private TextView status;
	/**
	 * The recognized text already handed to the callback in this session; fresh() diffs against it
	 * and onResults resets it to empty.
	 */
	private String sent = "";

	public static RecorderFragment newInstance() {
		return new RecorderFragment();
	}

	public void setRecognizerCallBack(RecognizerCallback callback) {
		this.callback = callback;
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public View getView(LayoutInflater inflater) {
		LinearLayout panel = new LinearLayout(inflater.getContext());
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(0, 60, 0, 60);
		panel.setBackgroundColor(0xffffffff);
		status = new TextView(inflater.getContext());
		panel.addView(status);
		panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recognizer != null) recognizer.stopListening();
			}
		});
		return panel;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without an available recognizer the sheet only shows a message and recognizer stays
		// null, which the tap handler and onDestroy both check for.
		if (!SpeechRecognizer.isRecognitionAvailable(getActivity())) {
			status.setText("语音识别不可用");
			return;
		}
		recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
		recognizer.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		// Partial results are what make onPartialResults fire, so candidate() is fed while the
		// user is still speaking.
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		recognizer.startListening(intent);
		status.setText("请说话...");
	}

	@Override
	public void onDestroy() {
		if (recognizer != null) recognizer.destroy();
		super.onDestroy();
	}

	/** The part of text not yet handed on. */
	private String fresh(Bundle results) {
		ArrayList<String> r = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String text = r == null || r.isEmpty() ? "" : r.get(0);
		// If the recognizer revised earlier words, the text no longer starts with sent and the
		// whole text is returned; e.g. sent "good" and text "good day" give " day", but text
		// "could day" gives all of "could day".
		String add = text.startsWith(sent) ? text.substring(sent.length()) : text;
		sent = text;
		return add;
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		String add = fresh(partialResults);
		if (add.length() > 0 && callback != null) callback.candidate(add);
	}

	@Override
	public void onResults(Bundle results) {
		String add = fresh(results);
		// Reset so that a later session diffs from empty text; ultimate() is called even when the
		// added tail is empty.
		sent = "";
		if (callback != null) callback.ultimate(add);
		exitAnim();
	}

	@Override
	public void onError(int error) {
		// No-match and speech timeout ask the user to repeat, and other codes are shown as a
		// number; listening is not restarted here.
		status.setText(error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? "没有听清，请再说一次" : "语音识别出错(" + error + ")");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {}

	@Override
	public void onBeginningOfSpeech() { status.setText("正在听..."); }

	@Override
	public void onRmsChanged(float rmsdB) {}

	@Override
	public void onBufferReceived(byte[] buffer) {}

	@Override
	public void onEndOfSpeech() { status.setText("正在识别..."); }

	@Override
	public void onEvent(int eventType, Bundle params) {}
}
