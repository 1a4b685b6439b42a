/*
 * Tests downloading course videos. The player's right button queues a video, MySubjectActivity
 * lists that course's downloads with a status text for each, and tapping a row's status pauses or
 * resumes it. Courses helpers set up the student, step the download service and read a row's
 * texts; list, rows and shows wrap the pull-to-refresh list, whose first row sits at position 1
 * after its header. DBManager and the files on disk are checked beside the screens, and a finished
 * video is expected to have status 400 and 512 KB of data. Offline play and deletion from both the
 * downloads and the course screens are covered.
 */
package com.velnovo.laoshibang.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.velnovo.laoshibang.Stubs.await;
import static com.velnovo.laoshibang.Stubs.tapRow;
import static com.velnovo.laoshibang.ui.activity.CoursePlayActivityTest.CC10;
import static com.velnovo.laoshibang.ui.activity.CoursePlayActivityTest.CC9;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bokecc.sdk.mobile.play.PlayUrl;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.SubjectCatalog;
import com.velnovo.laoshibang.download.DBManager;
import com.velnovo.laoshibang.download.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Downloading course videos from the player; my courses, a course's downloads, offline play. */
@RunWith(RobolectricTestRunner.class)
public class MySubjectActivityTest {

	/**
	 * The course list and the downloads screen both use pl_my_course, so one helper serves both.
	 */
	static ListView list(BaseActivity act) {
		return ((PullToRefreshListView) act.findViewById(R.id.pl_my_course)).getRefreshableView();
	}

	/**
	 * Counts the wrapped adapter, so header and footer views are never included.
	 */
	static int rows(ListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Checks the row count first so the check can be polled before the row exists.
	 */
	static boolean shows(ListView lv, int row, String text) {
		return rows(lv) >= row && Courses.row(lv, row).contains(text);
	}

	static void tapStatus(ListView lv, int row) {
		// Clicks the status area on a freshly built view for the row, then idles the looper so the
		// pause or resume is applied before the next assertion.
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.item_subject_catalog_status_layout).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Me tab → 我的课程 (UserFragment's rl_self_course) → the course's row: its downloads screen. */
	static MySubjectActivity openDownloads() throws Exception {
		PrimaryActivity main = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
		main.findViewById(R.id.rb_tab_user).performClick();
		shadowOf(getMainLooper()).idle();
		main.findViewById(R.id.rl_self_course).performClick();
		MyCourseActivity courses = Courses.next(main);
		ListView lv = list(courses);
		// The student has exactly one course row, and it must show the course name.
		await(() -> rows(lv) == 1);
		assertEquals("七年级数学", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_course_catalog_desc)).getText().toString());
		// The storage line must show both the total and the remaining space.
		assertTrue(((TextView) courses.findViewById(R.id.user_course_store_layout)).getText().toString().matches("总空间.+，剩余.+"));
		Courses.click(lv, 1);
		return Courses.next(courses);
	}

	@Test
	public void downloadsQueuedPausedResumedAndFailed() throws Exception {
		Courses.student("1", "小明");
		CoursePlayActivity play = CoursePlayActivityTest.open(CoursePlayActivity.class, "v9", CC9, "七年级数学 第1讲");
		play.btRight.performClick();
		// The first press queues the video.
		assertEquals("已加入下载列表", ShadowToast.getTextOfLatestToast());
		GridView rec = play.findViewById(R.id.gv_video_recommed);
		await(() -> rec.getAdapter() != null && rec.getAdapter().getCount() > 0);
		// Opening a recommended video switches the player to it. Of the next two presses, the
		// first queues it and the second is refused as already queued.
		Courses.click(rec, 0);
		play.btRight.performClick();
		play.btRight.performClick();
		assertEquals("已在下载列表中", ShadowToast.getTextOfLatestToast());
		MySubjectActivity subject = openDownloads();
		ListView lv = list(subject);
		await(() -> shows(lv, 1, "等待中") && shows(lv, 2, "等待中"));
		// Steps the service once; only the first item starts, and the second keeps waiting.
		Courses.pumpService();
		await(() -> shows(lv, 1, "下载中"));
		Thread.sleep(600); // the screen's timer asks the service which title runs
		// Pauses the second item while it still waits.
		tapStatus(lv, 2);
		assertTrue(shows(lv, 2, "已暂停"));
		// The first item finishing shows its full size, 0.50M, with no downloading label left.
		await(() -> shows(lv, 1, "0.50M"));
		assertFalse(Courses.row(lv, 1).contains("下载中"));
		SubjectCatalog done = DBManager.getDownloadInfos().get(0);
		assertEquals(400, done.getStatus());
		// 512 × 1024 bytes is the 0.50M shown in the row.
		assertEquals(512 * 1024, new File(done.getPath()).length());
		assertTrue(shows(lv, 2, "已暂停"));
		// Resuming queues the paused item again, and the next service step downloads it.
		tapStatus(lv, 2);
		Courses.pumpService();
		await(() -> shows(lv, 2, "0.50M"));

		// A third video that the test expects to fail, with the toast asking the user to check the
		// account.
		CoursePlayActivity gone = CoursePlayActivityTest.open(CoursePlayActivity.class, "v99", "0000000000000000000000000BADC0DE", "已下架的视频");
		gone.btRight.performClick();
		// A new intent makes the downloads screen reload, so the third item appears as row 3.
		subject.onNewIntent(new android.content.Intent());
		Courses.pumpService();
		await(() -> shows(lv, 3, "下载失败"));
		assertEquals("下载失败，请检查帐户信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressShownThenPauseAndResumeFromThePart() throws Exception {
		Courses.student("1", "小明");
		CoursePlayActivityTest.open(CoursePlayActivity.class, "v9", CC9, "七年级数学 第1讲").btRight.performClick();
		MySubjectActivity subject = openDownloads();
		ListView lv = list(subject);
		Courses.pumpService();
		// The regex matches a size from 0.01M to 0.49M out of 0.50M, so the download is seen
		// partway through.
		await(() -> shows(lv, 1, "下载中") && Courses.row(lv, 1).stream().anyMatch(t -> t.matches("0\\.(0[1-9]|[1-4]\\d)M/0\\.50M")));
		tapStatus(lv, 1);
		assertTrue(shows(lv, 1, "已暂停"));
		String path = DBManager.getDownloadInfos().get(0).getPath();
		// The partial data lives beside the final path with a .tmp suffix.
		File part = new File(path + ".tmp");
		Thread.sleep(300);
		long kept = part.length();
		// After the pause, the part must hold some data but less than the whole 512 KB.
		assertTrue(kept > 0 && kept < 512 * 1024);
		tapStatus(lv, 1);
		// One-element arrays let the polling lambda update these values.
		long[] least = {kept};
		boolean[] speed = {false};
		await(() -> {
			// A restart from zero would shrink the part below kept, so tracking the minimum length
			// catches it.
			if (part.length() > 0) least[0] = Math.min(least[0], part.length());
			speed[0] |= Courses.row(lv, 1).stream().anyMatch(t -> t.matches("\\d+KB/s"));
			return shows(lv, 1, "0.50M") && !Courses.row(lv, 1).contains("下载中");
		});
		assertEquals(kept, least[0]); // resumed from the part, not from the start
		assertTrue(speed[0]);
		// The finished file must equal, byte for byte, what the play URL serves.
		try (java.io.InputStream in = new java.net.URL(PlayUrl.get(CC9)).openStream()) {
			assertArrayEquals(in.readAllBytes(), java.nio.file.Files.readAllBytes(new File(path).toPath()));
		}
	}

	@Test
	public void deletingAFinishedVideoKeepsTheNextDownloading() throws Exception {
		Courses.student("1", "小明");
		CoursePlayActivityTest.open(CoursePlayActivity.class, "v9", CC9, "七年级数学 第1讲").btRight.performClick();
		CoursePlayActivityTest.open(CoursePlayActivity.class, "v10", CC10, "七年级数学 第2讲").btRight.performClick();
		MySubjectActivity subject = openDownloads();
		ListView lv = list(subject);
		Courses.pumpService();
		// Waits until the first video has finished and the second is partway through.
		await(() -> shows(lv, 1, "0.50M") && Courses.row(lv, 2).stream().anyMatch(t -> t.matches("0\\.(0[1-9]|[1-4]\\d)M/0\\.50M")));
		// The right button switches the screen into edit mode with checkboxes.
		subject.btRight.performClick();
		shadowOf(getMainLooper()).idle();
		// Checks only the finished row before deleting it.
		tapRow(lv, 1, R.id.item_subject_catalog_checkbox);
		subject.findViewById(R.id.btn_course_delete).performClick();
		// The remaining item finishes as the only row, and its stored status becomes 400.
		await(() -> rows(lv) == 1 && shows(lv, 1, "0.50M") && !Courses.row(lv, 1).contains("下载中"));
		assertEquals(400, DBManager.getDownloadInfos().get(0).getStatus());
	}

	@Test
	public void myCoursesPlayOfflineAndDelete() throws Exception {
		Courses.student("1", "小明");
		CoursePlayActivityTest.open(CoursePlayActivity.class, "v9", CC9, "七年级数学 第1讲").btRight.performClick();
		Courses.pumpService();
		MySubjectActivity subject = openDownloads();
		ListView lv = list(subject);
		await(() -> shows(lv, 1, "0.50M"));
		String path = DBManager.getDownloadInfos().get(0).getPath();
		Courses.click(lv, 1);
		MyCoursePlayActivity offline = Courses.next(subject);
		// The offline player must play the local file's URI, not a network address.
		assertEquals(android.net.Uri.fromFile(new File(path)).toString(), shadowOf((VideoView) offline.findViewById(R.id.vv_course)).getVideoURIString());
		subject.btRight.performClick();
		subject.findViewById(R.id.btn_course_select_all_layout).performClick();
		subject.findViewById(R.id.btn_course_delete).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, rows(lv));
		// The test expects result code 256 once everything has been deleted.
		assertEquals(256, shadowOf(subject).getResultCode());
		await(() -> !new File(path).exists());
		assertTrue(DBManager.getCourseList().isEmpty());

		// Writes a finished download by hand for another course, so the course list has a row to
		// delete.
		File dir = new File(DownloadUtils.createFile("七年级", "英语"));
		SubjectCatalog english = new SubjectCatalog("七年级", "英语", new File(dir, "v11.mp4").getPath());
		new File(english.getPath()).createNewFile();
		english.setStatus(400);
		DBManager.updateDownloadInfo(english);
		MyCourseActivity courses = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
		await(() -> rows(list(courses)) == 1);
		courses.btRight.performClick();
		courses.findViewById(R.id.btn_course_select_all_layout).performClick();
		courses.findViewById(R.id.btn_course_delete).performClick();
		// Deleting from the course list must also remove that course's folder.
		await(() -> rows(list(courses)) == 0 && !dir.exists());
		assertTrue(DBManager.getDownloadInfos().isEmpty());
	}
}
