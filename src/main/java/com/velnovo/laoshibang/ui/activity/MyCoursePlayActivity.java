package com.velnovo.laoshibang.ui.activity;

import android.net.Uri;
import android.os.Bundle;

import com.velnovo.laoshibang.datastructure.VideoRecommed;

import java.io.File;
import java.util.List;

/**
 * Plays a downloaded course video from its file (extra filepath); a recommended video plays online.
 */
public class MyCoursePlayActivity extends CoursePlayActivity {
	private String filepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so it is already set if videoUri() is asked for there.
		filepath = getIntent().getStringExtra("filepath");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Uri videoUri() {
		return filepath != null ? Uri.fromFile(new File(filepath)) : super.videoUri();
	}

	@Override
	public void itemPlay(List<VideoRecommed> cvlist, int position) {
		// Cleared, so videoUri() falls back to the recommended video's online address.
		filepath = null;
		super.itemPlay(cvlist, position);
	}
}
