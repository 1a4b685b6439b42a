/*
 * Reads the video's fields from the intent, adds the recommendation and comment fragments, and
 * plays through PlayUrl. itemPlay overwrites the same fields and replays, so download() queues
 * whatever video is showing. Queuing saves a status-100 SubjectCatalog in DBManager and starts
 * DownloadService with its title, so that row runs first.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bokecc.sdk.mobile.play.PlayUrl;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.SubjectCatalog;
import com.velnovo.laoshibang.datastructure.VideoRecommed;
import com.velnovo.laoshibang.download.DBManager;
import com.velnovo.laoshibang.download.DownloadService;
import com.velnovo.laoshibang.download.DownloadUtils;
import com.velnovo.laoshibang.ui.activity.fragment.VideoCommentFragment;
import com.velnovo.laoshibang.ui.activity.fragment.VideoRecommendFragment;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;

import java.util.List;

/**
 * Plays a course video by its CC id, with the recommended videos and the comments below it; the
 * header's right button queues the video for offline download.
 */
public class CoursePlayActivity extends BaseActivity implements VideoRecommendFragment.OnItemPlayLisiter {
	protected String videoId, videoCcid, videoContent, videoUrl, subjectName;
	protected int isVideo;
	protected VideoView videoView;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_play);
		Intent it = getIntent();
		videoId = it.getStringExtra("videoId");
		videoCcid = it.getStringExtra("videoCcid");
		// Defaults to 1 when the extra is missing.
		isVideo = it.getIntExtra("isVideo", 1);
		videoContent = it.getStringExtra("videoContent");
		videoUrl = it.getStringExtra("videoUrl");
		subjectName = it.getStringExtra("subjectName");
		setMenuVisibility(View.VISIBLE);
		setMenuLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});
		setMenuRightText("下载");
		setMenuRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { download(); }
		});
		videoView = (VideoView) findViewById(R.id.vv_course);
		videoView.setMediaController(new MediaController(this));
		// Only on a fresh start: after recreation the fragment manager restores both fragments,
		// and adding them again would duplicate them. They keep the first videoId even after
		// itemPlay switches videos.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("videoId", videoId);
			VideoRecommendFragment recommend = new VideoRecommendFragment();
			recommend.setArguments(args);
			VideoCommentFragment comment = new VideoCommentFragment();
			comment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fl_recommend, recommend).add(R.id.fl_comment, comment).commit();
		}
		play();
	}

	protected Uri videoUri() {
		return Uri.parse(PlayUrl.get(videoCcid));
	}

	private void play() {
		setMenuTitle(videoContent);
		videoView.setVideoURI(videoUri());
		videoView.start();
	}

	@Override
	public void itemPlay(List<VideoRecommed> cvlist, int position) {
		VideoRecommed v = cvlist.get(position);
		videoId = v.getId();
		videoCcid = v.getCcid();
		videoContent = v.getVideoname();
		videoUrl = v.getImageurl();
		isVideo = v.getType();
		// A recommendation without a subject keeps the previous one, so the download folder still
		// has a subject name.
		if (v.getSubject() != null && v.getSubject().length() > 0) subjectName = v.getSubject();
		play();
	}

	/** Queues the showing video (status 100) and starts the download service. */
	private void download() {
		String grade = PreferencesUtil.getString("UserGrade", "", this);
		// With grade G7, subject Math and ccid abc, the path is <download dir>/G7/Math/abc.mp4;
		// createFile also makes the folder.
		SubjectCatalog sc = new SubjectCatalog(grade, subjectName, DownloadUtils.createFile(grade, subjectName) + "/" + videoCcid + ".mp4");
		// contains relies on SubjectCatalog.equals, the same test updateDownloadInfo uses to pick
		// a row to replace.
		if (DBManager.getDownloadInfos().contains(sc)) {
			AlertUtil.showToast(this, "已在下载列表中");
			return;
		}
		// The ccid doubles as the title, which DownloadService matches against its "title" extra
		// to pick this row when the service is idle.
		sc.setTitle(videoCcid);
		sc.setName(videoContent);
		sc.setPreUrl(videoUrl);
		sc.setVideoId(videoCcid);
		sc.setvId(videoId);
		sc.setVideoType(isVideo);
		// 100 marks the row as queued; the service's next() only picks rows at 100.
		sc.setStatus(100);
		sc.setProgressText("0/0");
		DBManager.updateDownloadInfo(sc);
		// Written to storage before the service starts, so the queued row survives if the process
		// ends first.
		DBManager.saveData();
		startService(new Intent(this, DownloadService.class).putExtra("title", sc.getTitle()).putExtra("subjectName", subjectName));
		AlertUtil.showToast(this, "已加入下载列表");
	}
}
