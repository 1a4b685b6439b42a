package com.velnovo.laoshibang.ui.activity.fragment;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.ui.activity.Account;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

	private static PrimaryActivity meTab() {
		PrimaryActivity p = Robolectric.setupActivity(PrimaryActivity.class);
		((RadioGroup) p.findViewById(R.id.rg_primary_tab)).check(R.id.rb_tab_user);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return p;
	}

	private static String opens(PrimaryActivity p, int id) {
		p.findViewById(id).performClick();
		return shadowOf(p).getNextStartedActivity().getComponent().getShortClassName().replace(".ui.activity.", "");
	}

	@Test
	public void meTabShowsTheServersUserAndOpensEachEntry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PrimaryActivity p = meTab();
		assertEquals(View.VISIBLE, p.findViewById(R.id.now_login).getVisibility());
		assertEquals("LoginActivity", opens(p, R.id.rl_user_detail));
		assertEquals("LoginActivity", opens(p, R.id.rl_my_wallet));

		Account a = new Account().register().loginApp(app);
		JSONObject user = a.user();
		Stubs.call("PUT", "/student/" + user.getString("id"), a.token, "user.nickName", "小明");
		PrimaryActivity q = meTab();
		until(() -> "小明".equals(((TextView) q.findViewById(R.id.tv_name)).getText().toString()));
		assertEquals(View.GONE, q.findViewById(R.id.now_login).getVisibility());
		assertEquals(user.getJSONObject("user").getString("id"), ((TextView) q.findViewById(R.id.tv_invitation_code)).getText().toString());
		assertEquals("小明", PreferencesUtil.getString("UserNickName", "", app));
		assertEquals("", PreferencesUtil.getString("UserBirthday", "", app));
		String[][] entries = {{"UserActivity", "" + R.id.rl_user_detail}, {"FeedBackActivity", "" + R.id.tv_feedback},
				{"AboutActivity", "" + R.id.tv_about}, {"LogActivity", "" + R.id.tv_use_history},
				{"InviteFriendsActivity", "" + R.id.invite_friends}, {"BalanceActivity", "" + R.id.rl_my_wallet},
				{"BalanceChargeActivity", "" + R.id.tv_my_wallet}, {"PackageActivity", "" + R.id.rl_my_package},
				{"PackageOrderActivity", "" + R.id.tv_my_package}, {"QuestionListActivity", "" + R.id.rl_has_answer},
				{"QuestionListActivity", "" + R.id.rl_no_answer}, {"RealTimeAnswerActivity", "" + R.id.rl_real_time_ans},
				{"LimitTimeAnswerActivity", "" + R.id.rl_limit_time}, {"EvaluationTeacherActivity", "" + R.id.rl_tech_evaluation},
				{"AnswersPriceActivity", "" + R.id.tv_ans_price}, {"MessageActivity", "" + R.id.rl_self_msg},
				{"MyCourseActivity", "" + R.id.rl_self_course}};
		for (String[] e : entries) assertEquals(e[0], opens(q, Integer.parseInt(e[1])));
	}

	@Test
	public void leavingTheMeTabBeforeItsRepliesEndsNothing() throws Exception {
		new Account().register().loginApp(RuntimeEnvironment.getApplication());
		PrimaryActivity p = Robolectric.setupActivity(PrimaryActivity.class);
		p.findViewById(R.id.rb_tab_user).performClick();
		p.getSupportFragmentManager().executePendingTransactions(); // the me tab sends its requests
		p.findViewById(R.id.rb_tab_home).performClick();
		p.getSupportFragmentManager().executePendingTransactions(); // and is gone before any reply is handled
		// every request of the me tab answered (the pool's threads all idle), its replies run on the main looper
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("NETTOOL") && t.getState() == Thread.State.RUNNABLE));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, p.findViewById(R.id.lv_request).getVisibility());
	}

	@Test
	public void updateCheckTellsTheNewestOrOffersTheNewerVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PrimaryActivity p = meTab();
		p.findViewById(R.id.rl_my_update).performClick();
		until(() -> "当前已是最新版本 1.0".equals(ShadowToast.getTextOfLatestToast()));
		Stubs.call("POST", "/_test/app/version", null, "versionCode", "2", "versionName", "1.1");
		try {
			p.findViewById(R.id.rl_my_update).performClick();
			until(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
			View dialog = shadowOf(app).getLatestPopupWindow().getContentView();
			assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
			dialog.findViewById(R.id.dialog_confirm).performClick();
			until(() -> shadowOf(app).peekNextStartedActivity() != null);
			android.content.Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("laoshibang 1.1", new String(java.nio.file.Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath()), "UTF-8"));
		} finally {
			Stubs.call("POST", "/_test/app/version", null, "versionCode", "1", "versionName", "1.0");
		}
	}
}
