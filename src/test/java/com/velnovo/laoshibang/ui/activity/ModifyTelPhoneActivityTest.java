/*
 * Changes a logged-in account's phone number through ModifyTelPhoneActivity. The test asks for an
 * SMS code for a fresh number and submits first with a wrong password, then with the right one.
 * Account supplies the registered user, the fresh number, its code and until for waiting. Success
 * finishes the screen with RESULT_OK, returns the number as VALUE, and the server's user record
 * shows it.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyTelPhoneActivityTest {

	@Test
	public void wrongPasswordIsRefusedThenTheNewNumberIsSaved() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		Account fresh = new Account();
		ModifyTelPhoneActivity act = Robolectric.setupActivity(ModifyTelPhoneActivity.class);
		((EditText) act.findViewById(R.id.modify_et_name)).setText(fresh.phone);
		act.findViewById(R.id.modify_bt_code).performClick();
		// The code is sent asynchronously, so the test waits until it exists before typing it.
		until(() -> fresh.smsCode() != null);
		((EditText) act.findViewById(R.id.modify_et_msg_code)).setText(fresh.smsCode());
		((EditText) act.findViewById(R.id.modify_et_pwd)).setText("wrong-password");
		act.findViewById(R.id.modify_btn_phone).performClick();
		// Any toast other than the success text "修改成功" counts as the refusal of the wrong
		// password.
		until(() -> ShadowToast.getTextOfLatestToast() != null && !"修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(act.isFinishing());
		((EditText) act.findViewById(R.id.modify_et_pwd)).setText(a.password);
		act.findViewById(R.id.modify_btn_phone).performClick();
		until(act::isFinishing);
		// Only the second submit, with the right password, may finish the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(fresh.phone, shadowOf(act).getResultIntent().getStringExtra("VALUE"));
		assertEquals(fresh.phone, a.user().getJSONObject("user").getString("phoneNumber"));
	}
}
