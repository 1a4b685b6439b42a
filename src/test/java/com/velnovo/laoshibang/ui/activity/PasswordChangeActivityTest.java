/*
 * Checks the password change screen against a freshly registered Account. A mismatched
 * confirmation and a wrong old password are both refused. The correct change logs the user out and
 * opens login, then the main screen, and afterwards the server accepts only the new password.
 * change fills the three fields, clears the toast record and waits for a toast, so each assertion
 * reads the answer to its own click.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest {

	private static void change(PasswordChangeActivity act, String old, String pwd, String sure) throws Exception {
		((EditText) act.findViewById(R.id.et_pwd_old)).setText(old);
		((EditText) act.findViewById(R.id.et_pwd_new)).setText(pwd);
		((EditText) act.findViewById(R.id.et_pwd_new_sure)).setText(sure);
		// Without this reset, the previous attempt's toast would satisfy the wait at once.
		ShadowToast.reset();
		act.findViewById(R.id.btn_ok).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void changedPasswordLogsOutAndOnlyTheNewOneLogsIn() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		PasswordChangeActivity act = Robolectric.setupActivity(PasswordChangeActivity.class);
		change(act, a.password, "newpass99", "newpass98");
		assertEquals("输入密码不一致", ShadowToast.getTextOfLatestToast());
		change(act, "wrong-old", "newpass99", "newpass99");
		// For a wrong old password, only the screen staying open is checked, not the toast text.
		assertFalse(act.isFinishing());
		change(act, a.password, "newpass99", "newpass99");
		assertEquals("修改成功,请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		// getNextStartedActivity pops intents in start order: login first, then the main screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PrimaryActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// The stored access token is emptied once the change succeeds.
		assertEquals("", PreferencesUtil.getAccessToken(act));
		assertTrue(a.canLogin("newpass99"));
		assertFalse(a.canLogin(a.password));
	}
}
