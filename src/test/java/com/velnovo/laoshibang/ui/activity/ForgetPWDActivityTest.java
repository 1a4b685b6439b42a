/*
 * Resets a registered account's password through ForgetPWDActivity with the phone, the SMS code
 * and a new password. It then checks that the new password logs in and the old one no longer does.
 * The code read before the request lets the wait tell a newly sent code from an earlier one.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPWDActivityTest {

	@Test
	public void newPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		Account a = new Account().register();
		ForgetPWDActivity act = Robolectric.setupActivity(ForgetPWDActivity.class);
		String before = a.smsCode();
		((EditText) act.findViewById(R.id.et_name)).setText(a.phone);
		// The wait needs a code that is non-null and different from the earlier one, so an old
		// code is never submitted.
		act.findViewById(R.id.bt_code).performClick();
		until(() -> a.smsCode() != null && !a.smsCode().equals(before));
		((EditText) act.findViewById(R.id.et_msg_code)).setText(a.smsCode());
		((EditText) act.findViewById(R.id.et_pwd)).setText("newpass99");
		act.findViewById(R.id.btn_submit).performClick();
		// Waits for the screen to finish before checking the toast and both logins.
		until(act::isFinishing);
		assertEquals("密码已经修改,请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(a.canLogin("newpass99"));
		assertFalse(a.canLogin(a.password));
	}
}
