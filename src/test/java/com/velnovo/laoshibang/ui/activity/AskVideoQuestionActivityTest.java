/*
 * Opens the recommended-question screen with an item id and a video id, as a system message would,
 * and waits for its content block. It then checks the question HTML and the video that the ask
 * button plays. Last, it opens a missing item and expects the failure toast.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.Stubs.await;
import static com.velnovo.laoshibang.ui.activity.CoursePlayActivityTest.CC9;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.bokecc.sdk.mobile.play.PlayUrl;
import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A video's recommended question (as a system message opens it) and its video played by id. */
@RunWith(RobolectricTestRunner.class)
public class AskVideoQuestionActivityTest {

	/**
	 * The ccid extra is always CC9, so every screen built here plays that video.
	 */
	static AskVideoQuestionActivity open(String item) {
		return Robolectric.buildActivity(AskVideoQuestionActivity.class, new Intent().putExtra("itemId", item).putExtra("ccid", CC9)).setup().get();
	}

	@Test
	public void showsTheQuestionAndPlaysItsVideo() throws Exception {
		AskVideoQuestionActivity act = open("q1");
		// ll_D turning visible marks the load as done; ll_E must stay hidden for this item.
		await(() -> act.findViewById(R.id.ll_D).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, act.findViewById(R.id.ll_E).getVisibility());
		assertEquals("<p>14</p>", shadowOf((WebView) act.findViewById(R.id.wv_A)).getLastLoadDataWithBaseURL().data);
		act.findViewById(R.id.btn_ask).performClick();
		AskVideoPlayActivity play = Courses.next(act);
		VideoView video = (VideoView) ((ViewGroup) play.findViewById(android.R.id.content)).getChildAt(0);
		// The player's URI must equal what PlayUrl resolves for that id.
		assertEquals(PlayUrl.get(CC9), shadowOf(video).getVideoURIString());

		open("q404");
		// String.valueOf turns the null returned before any toast into the text "null", so polling
		// continues until the onFailure toast appears.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onFailure:"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("题目不存在"));
	}
}
