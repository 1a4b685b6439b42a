/*
 * Drives CoursePlayActivity under Robolectric against the backend reached through Stubs, waiting
 * on asynchronous answers with Stubs.await. One test checks the play URI, the six-card
 * recommendation grid, the comment list growing from its first page to the next on a footer click,
 * and switching video from the grid. The other test checks the publish button's refusals for empty
 * and over-long text, then inserts an emoji from the emoji grid and finds the posted comment both
 * in the list and on the server. Both tests set the student prefs through Courses.student before
 * the activity is built.
 */
package com.velnovo.laoshibang.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.velnovo.laoshibang.Stubs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.bokecc.sdk.mobile.play.PlayUrl;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Watching a course video (recommendations, comments) and posting a comment with an emoji. */
@RunWith(RobolectricTestRunner.class)
public class CoursePlayActivityTest {
	/**
	 * Video ccids passed to open and compared only with PlayUrl.get, so they act purely as keys;
	 * CC10 is the one expected after clicking the first recommendation.
	 */
	static final String CC9 = "000000000000000000000000C0FFEE0F", CC10 = "000000000000000000000000C0FFEE10";

	/** The player as a grid card of the course tab opens it. */
	static CoursePlayActivity open(Class<? extends CoursePlayActivity> c, String id, String ccid, String name, String... more) {
		// The intent gets videoId, videoCcid, isVideo 1, the title as videoContent, a cover URL
		// built from the id, and a fixed subject name.
		Intent it = new Intent().putExtra("videoId", id).putExtra("videoCcid", ccid).putExtra("isVideo", 1)
				.putExtra("videoContent", name).putExtra("videoUrl", "http://api.tutorapp.example/img/" + id + ".png").putExtra("subjectName", "数学");
		// Further extras come as name, value pairs, so the count must be even: ("a","1","b","2")
		// puts a=1 and b=2, while an odd count makes more[i + 1] run past the end.
		for (int i = 0; i < more.length; i += 2) it.putExtra(more[i], more[i + 1]);
		// setup() runs create, start, resume and visible, so the returned activity already has its
		// views laid out.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/**
	 * The comment list sits inside a PullToRefreshListView; the inner ListView is the one that
	 * carries the adapter and the rows.
	 */
	static ListView comments(CoursePlayActivity act) {
		return ((PullToRefreshListView) act.findViewById(R.id.comment_listview)).getRefreshableView();
	}

	/**
	 * HeaderViewListAdapter's count includes headers and footers, so the wrapped adapter is read
	 * to count only comment rows.
	 */
	static int rows(ListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void playsWithRecommendationsAndPagedComments() throws Exception {
		// The user prefs are set first because setup() creates the activity at once.
		Courses.student("1", "小明");
		CoursePlayActivity act = open(CoursePlayActivity.class, "v9", CC9, "七年级数学 第1讲");
		VideoView video = act.findViewById(R.id.vv_course);
		// The VideoView already holds CC9's play URL right after setup, with no wait.
		assertEquals(PlayUrl.get(CC9), shadowOf(video).getVideoURIString());
		GridView rec = act.findViewById(R.id.gv_video_recommed);
		// Recommendations arrive asynchronously, so the test waits for the adapter and all six
		// cards before reading card 0.
		await(() -> rec.getAdapter() != null && rec.getAdapter().getCount() == 6);
		assertTrue(Courses.row(rec, 0).contains("七年级数学 第2讲"));
		ListView lv = comments(act);
		// The first page gives five comment rows.
		await(() -> rows(lv) == 5);
		JSONObject page1 = Stubs.call("GET", "/Comments/getComments/v9/1", null);
		// Courses.row reads through the header wrapper, so position 1 is taken as the first
		// comment, after the header at position 0.
		assertTrue(Courses.row(lv, 1).contains(page1.getJSONArray("data").getJSONObject(0).getString("content")));
		// The wrapper's last position is the footer; clicking its first child asks for the next
		// page.
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		((android.view.ViewGroup) a.getView(a.getCount() - 1, null, lv)).getChildAt(0).performClick();
		// After the second page the list holds min(10, count) rows: count 7 gives 7, and count 23
		// stops at 10, two pages of five.
		await(() -> rows(lv) == Math.min(10, page1.getInt("count")));
		// Clicking the first recommendation switches the same VideoView to CC10; the new video's
		// comments then end with the empty-comments view shown.
		Courses.click(rec, 0);
		assertEquals(PlayUrl.get(CC10), shadowOf(video).getVideoURIString());
		await(() -> act.findViewById(R.id.no_comment).getVisibility() == View.VISIBLE);
	}

	@Test
	public void postsACommentWithAnEmoji() throws Exception {
		// A fresh account whose id becomes the student's UserId, so the posted comment carries
		// this user's name.
		String token = Stubs.register(Stubs.newPhone(), "secret12");
		Stubs.call("PUT", "/student", token, "user.firstName", "小明");
		Courses.student(Stubs.call("GET", "/user", token).getJSONObject("data").getString("id"), "小明");
		CoursePlayActivity act = open(CoursePlayActivity.class, "v11", "000000000000000000000000C0FFEE11", "七年级英语 第1讲");
		ListView lv = comments(act);
		// Waits for the first comment load to settle either way, with rows or with the empty view,
		// before posting.
		await(() -> rows(lv) > 0 || act.findViewById(R.id.no_comment).getVisibility() == View.VISIBLE);
		// The label only groups the input steps; nothing breaks out of the block.
		EmojiInput: {
			android.widget.EditText in = act.findViewById(R.id.input_edt);
			act.findViewById(R.id.publish_btn).performClick();
			assertEquals("评论内容不能为空~", ShadowToast.getTextOfLatestToast());
			// 141 characters is one over the 140 the toast names.
			in.setText("好".repeat(141));
			act.findViewById(R.id.publish_btn).performClick();
			assertEquals("评论内容不能超过140字~", ShadowToast.getTextOfLatestToast());
			in.setText("老师讲得好");
			// The cursor is moved to the end so the emoji lands after the text, as the assertion
			// below expects.
			in.setSelection(in.length());
			// Opens the emoji panel, then idles the main looper so its grid has an adapter before
			// it is clicked.
			act.findViewById(R.id.input_img).performClick();
			shadowOf(getMainLooper()).idle();
			Courses.click((GridView) act.findViewById(R.id.emoji_icon), 0);
			assertEquals("老师讲得好\ue415", in.getText().toString());
			act.findViewById(R.id.publish_btn).performClick();
		}
		// The new comment must show at position 1, the first row after the header, so it is listed
		// first.
		await(() -> rows(lv) > 0 && Courses.row(lv, 1).contains("老师讲得好\ue415"));
		assertTrue(Courses.row(lv, 1).contains("小明"));
		// The server's first page must also start with the comment, with content and userName as
		// posted.
		JSONObject first = Stubs.call("GET", "/Comments/getComments/v11/1", null).getJSONArray("data").getJSONObject(0);
		assertEquals("老师讲得好\ue415", first.getString("content"));
		assertEquals("小明", first.getString("userName"));
	}
}
