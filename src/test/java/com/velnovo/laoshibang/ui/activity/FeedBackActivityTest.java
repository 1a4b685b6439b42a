/*
 * Exercises three screens for a freshly registered, logged-in user. FeedBackActivity refuses text
 * under five characters and finishes after a longer text is sent. InviteFriendsActivity loads a
 * page whose URL and served content carry the invitation code from prefs. LogActivity lists a
 * recharge after a card order is paid through the test notify call. Account.until waits for the
 * asynchronous answers.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback, invite friends and usage history (About is in AboutActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	@Test
	public void shortFeedbackIsRefusedAndLongerIsSent() throws Exception {
		new Account().register().loginApp(RuntimeEnvironment.getApplication());
		FeedBackActivity act = Robolectric.setupActivity(FeedBackActivity.class);
		EditText text = act.findViewById(R.id.edt_feedback);
		// Six characters with the spaces but two without them; it is refused, so the spaces do not
		// bring it up to five.
		text.setText("  太慢 ");
		act.findViewById(R.id.btn_commit).performClick();
		assertEquals("请输入至少五字以上~", ShadowToast.getTextOfLatestToast());
		// The screen stays open after a refusal.
		assertFalse(act.isFinishing());
		// Ten characters, enough to pass the check.
		text.setText("老师讲得很清楚，谢谢");
		act.findViewById(R.id.btn_commit).performClick();
		// Waits for the screen to finish before checking the confirmation toast.
		until(act::isFinishing);
		assertEquals("您的反馈已提交.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitePageShowsTheInvitationCode() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		// The user's id serves as the invitation code and is stored in prefs under InvitationCode.
		String code = a.user().getJSONObject("user").getString("id");
		com.velnovo.laoshibang.util.PreferencesUtil.putString("InvitationCode", code, RuntimeEnvironment.getApplication());
		InviteFriendsActivity act = Robolectric.setupActivity(InviteFriendsActivity.class);
		// Advances the main looper by 400 ms so work posted within that time runs before the URL
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		android.webkit.WebView web = ((com.handmark.pulltorefresh.library.PullToRefreshWebView) act.findViewById(R.id.about_web)).getRefreshableView();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("invitationCode=" + code));
		// Fetches the loaded URL over the network and checks that the served page contains the
		// code.
		assertTrue(new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8").contains(code));
	}

	@Test
	public void usageHistoryListsWhatWasBooked() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		// Orders card c1 and confirms its payment through the test notify endpoint, so a recharge
		// exists for the history.
		String order = Stubs.call("POST", "/order", a.token, "cardId", "c1").getJSONObject("data").getString("orderNumber");
		Stubs.call("POST", "/_test/pay/notify", null, "order_number", order);
		LogActivity act = Robolectric.setupActivity(LogActivity.class);
		ListView list = act.findViewById(R.id.lv_log);
		// One entry, the single paid order.
		until(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// A 50.00 card shows as 充值卡50.00元 with +50.00元 as the amount.
		assertEquals("充值卡50.00元", ((TextView) row.findViewById(R.id.consumption_type)).getText().toString());
		assertEquals("+50.00元", ((TextView) row.findViewById(R.id.consumption_money)).getText().toString());
	}
}
