package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 6: feedback and invite friends (About is in AboutActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	@Test
	public void shortFeedbackIsRefusedAndLongerIsSent() throws Exception {
		new Account().register().loginApp(RuntimeEnvironment.getApplication());
		FeedBackActivity act = Robolectric.setupActivity(FeedBackActivity.class);
		EditText text = act.findViewById(R.id.edt_feedback);
		text.setText("  太慢 ");
		act.findViewById(R.id.btn_commit).performClick();
		assertEquals("请输入至少五字以上~", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		text.setText("老师讲得很清楚，谢谢");
		act.findViewById(R.id.btn_commit).performClick();
		until(act::isFinishing);
		assertEquals("您的反馈已提交.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitePageShowsTheInvitationCode() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		String code = a.user().getJSONObject("user").getString("id");
		com.velnovo.laoshibang.util.PreferencesUtil.putString("InvitationCode", code, RuntimeEnvironment.getApplication());
		InviteFriendsActivity act = Robolectric.setupActivity(InviteFriendsActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		android.webkit.WebView web = ((com.handmark.pulltorefresh.library.PullToRefreshWebView) act.findViewById(R.id.about_web)).getRefreshableView();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("invitationCode=" + code));
		assertTrue(((String) Account.call("GET", shadowOf(web).getLastLoadedUrl(), null)[1]).contains(code));
	}
}
