/*
 * Checks how the pay answer string is parsed and how AliPay turns PayTask's status into a
 * PayResult code. After each test, the @After hook resets PayTask to status 4000.
 */
package com.velnovo.laoshibang.component.pay.ali;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.velnovo.laoshibang.component.pay.PayResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The Alipay answer: its parts, the sign check (absent is not checked-OK; a bad one fails) and the codes. */
@RunWith(RobolectricTestRunner.class)
public class AliPayTest {

	@After
	public void unpaid() {
		PayTask.setResultStatus("4000");
	}

	@Test
	public void answerPartsSignAndCodes() throws Exception {
		// Only the top-level resultStatus counts; the one nested in memo is ignored.
		assertEquals("6001", new AliPayResult("memo={resultStatus={9000}};resultStatus={6001};result={}").getResultStatus());
		assertEquals(null, new AliPayResult("").getResultStatus());
		assertEquals(ResultChecker.RESULT_INVALID_PARAM, new ResultChecker("resultStatus={9000};memo={};result={a=\"1\"&success=\"true\"}").checkSign());
		assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, new ResultChecker("resultStatus={9000};memo={};result={a=\"1\"&sign_type=\"RSA\"&sign=\"QUJD\"}").checkSign());

		// Before any status is set here, the answer gives code 3. Status 6001 then gives 6, 9000
		// gives 1, and 9000 with a failing sign gives 4.
		assertEquals(3, pay("a=\"1\""));
		PayTask.setResultStatus("6001");
		assertEquals(6, pay("a=\"1\""));
		PayTask.setResultStatus("9000");
		assertEquals(1, pay("a=\"1\""));
		assertEquals(4, pay("a=\"1\"&sign_type=\"RSA\"&sign=\"QUJD\""));
	}

	static int pay(String info) throws InterruptedException {
		BlockingQueue<PayResult> result = new ArrayBlockingQueue<PayResult>(1);
		// The callback adds the result to a one-slot queue, and poll waits up to 5 s for it.
		new AliPay(Robolectric.buildActivity(Activity.class).get()).pay(info, result::add);
		return result.poll(5, TimeUnit.SECONDS).getCode();
	}
}
