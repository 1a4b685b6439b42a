/*
 * Drives a WeChat top-up from the balance screen to the parent-pay screen. BalanceChargeActivity
 * waits for its three cards, then starts ParentChargeActivity with ORDER, CODE and URL extras.
 * That screen draws the QR code, shares a link and polls the pay status. Money supplies the
 * bounded waits, the taps, the provider-side payment and the balance check. poll advances the
 * screen's clock and then waits in real time, so a network answer has time to land.
 */
package com.velnovo.laoshibang.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.velnovo.laoshibang.ui.activity.Money.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;

/** A parent pays: the WeChat QR code drawn, the link to share, the pay status polled until the order is paid. */
@RunWith(RobolectricTestRunner.class)
public class ParentChargeActivityTest {

	@Test
	public void qrCodeDrawnAndPolledUntilPaid() throws Exception {
		Money m = new Money(RuntimeEnvironment.getApplication());
		BalanceChargeActivity charge = Robolectric.setupActivity(BalanceChargeActivity.class);
		GridView grid = charge.findViewById(R.id.gv_card);
		// The cards come from the network, so the test waits for all three before choosing the
		// payment method.
		until(() -> grid.getAdapter().getCount() == 3);
		Money.tap(charge.findViewById(R.id.rl_wx));
		Money.tap(charge.findViewById(R.id.pay_parent_btn));
		until(() -> shadowOf(charge).peekNextStartedActivity() != null);
		Intent qr = shadowOf(charge).getNextStartedActivity();
		assertEquals(ParentChargeActivity.class.getName(), qr.getComponent().getClassName());
		// CODE must be the WeChat pay link built from the same ORDER number, so the QR encodes
		// exactly this order.
		assertEquals("weixin://wxpay/bizpayurl?pr=" + qr.getStringExtra("ORDER"), qr.getStringExtra("CODE"));

		ParentChargeActivity act = Robolectric.buildActivity(ParentChargeActivity.class, qr).setup().get();
		ImageView code = act.findViewById(R.id.iv_code);
		until(() -> code.getDrawable() instanceof BitmapDrawable);
		// The bitmap is created at the ImageView's laid-out width, so the QR fills the view
		// without scaling.
		assertEquals(code.getLayoutParams().width, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());
		act.findViewById(R.id.bt_share).performClick();
		// The page behind the URL extra must name the 50.00 card together with its 48.00 amount.
		assertTrue(new String(new URL(qr.getStringExtra("URL")).openStream().readAllBytes(), "UTF-8").contains("充值卡50.00元：48.00元"));
		// Ten seconds of unpaid polling must leave the screen open. Only after the provider marks
		// the order paid does the next poll close it with RESULT_OK and credit 50 to the balance.
		poll(act, 10);
		assertFalse(act.isFinishing());
		m.providerPaid(qr.getStringExtra("ORDER"));
		poll(act, 3);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(50, m.balance(), 0);
	}

	/** Lets the poll fire (seconds of the screen's clock) and its answer come back, for up to 2 s. */
	static void poll(Activity act, int seconds) throws InterruptedException {
		// idleFor moves the looper's fake clock forward, so delayed poll messages due within that
		// many seconds run now.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// Runs up to 40 rounds of 50 ms, each draining the looper for answers posted from other
		// threads. The loop ends early once the screen finishes.
		for (int i = 0; i < 40 && !act.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}
}
