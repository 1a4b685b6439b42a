/*
 * Builds a VideoView in code rather than from a layout, gives it a MediaController and starts
 * streaming the URL that PlayUrl.get returns for the ccid extra.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bokecc.sdk.mobile.play.PlayUrl;

/**
 * Plays one CC video full screen by its id (extra ccid).
 */
public class AskVideoPlayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(PlayUrl.get(getIntent().getStringExtra("ccid"))));
		videoView.start();
	}
}
