/*
 * Walks through registration with a fresh Account. The code button refuses an empty phone. A short
 * password and a wrong SMS code are each refused without leaving the screen. A correct submit
 * stores the login, starts the XMPP service and opens CompleteInfoActivity for a result. Picking a
 * grade there saves it on the server and in preferences. Handing that result back makes the
 * register screen open the main screen. submit clears the toast record before clicking, so each
 * wait sees only that click's toast.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.zalletix.xmpp.XMPPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private static void submit(RegisterActivity act, String pwd, String code) throws Exception {
		((EditText) act.findViewById(R.id.et_pwd)).setText(pwd);
		((EditText) act.findViewById(R.id.et_msg_code)).setText(code);
		ShadowToast.reset();
		act.findViewById(R.id.btn_register).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void registerRefusesBadInputThenLogsInAndAsksForTheGrade() throws Exception {
		Account a = new Account();
		RegisterActivity act = Robolectric.setupActivity(RegisterActivity.class);
		act.findViewById(R.id.bt_code).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		((EditText) act.findViewById(R.id.et_name)).setText(a.phone);
		act.findViewById(R.id.bt_code).performClick();
		// Sending the code runs in the background, so the test waits until the Account can read an
		// SMS code for this phone.
		until(() -> a.smsCode() != null);
		String code = a.smsCode();
		submit(act, "12", code);
		assertEquals("密码长度为6~16位", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());
		// Uses a six-digit value that differs from the real code, whichever one the real code is.
		submit(act, a.password, code.equals("000000") ? "111111" : "000000");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());
		submit(act, a.password, code);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Intent info = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(CompleteInfoActivity.class.getName(), info.getComponent().getClassName());
		// The Account takes the token the app stored, for the a.user() read of the saved grade
		// below.
		a.token = PreferencesUtil.getAccessToken(act);
		assertEquals(a.phone, PreferencesUtil.getUserName(act));
		assertEquals(XMPPService.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());

		CompleteInfoActivity complete = Robolectric.buildActivity(CompleteInfoActivity.class, info).setup().get();
		GridView grid = complete.findViewById(R.id.gv_grade);
		until(() -> grid.getAdapter().getCount() > 1);
		// Picks item 1; the wait above makes sure the grid has more than one entry.
		shadowOf(grid).performItemClick(1);
		Grade g = (Grade) grid.getAdapter().getItem(1);
		complete.findViewById(R.id.btn_ok).performClick();
		until(complete::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(complete).getResultCode());
		assertEquals(g.getType(), a.user().getJSONObject("grade").getString("type"));
		assertEquals(g.getType(), PreferencesUtil.getString("UserGradeType", "", act));
		// RESULT_OK with null data is enough for the register screen to move on to the main
		// screen.
		shadowOf(act).receiveResult(info, Activity.RESULT_OK, null);
		assertEquals(PrimaryActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
