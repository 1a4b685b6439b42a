/*
 * Drives the top-up screen through each payment route with card 1 picked, using Money to read the
 * balance and to send the provider's notices. open builds the screen and picks the card, and pay
 * taps a button and returns the next screen started. The after method resets the Alipay status to
 * 4000 and the WeChat error code to -1, so each test starts unpaid. Alipay and WeChat answers
 * choose between the success and failed screens. Union pay opens a code screen and raises the
 * balance only after the provider's notice.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Money.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Order;
import com.velnovo.laoshibang.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Top up with a point card through the pay stand-ins (Union pay through the screen that awaits the payment); the WeChat pay callback. */
@RunWith(RobolectricTestRunner.class)
public class BalanceChargeActivityTest {
	/**
	 * Created in open; reads the account's balance and sends the provider-side payment notices.
	 */
	Money m;
	BalanceChargeActivity act;

	@After
	public void unpaid() {
		PayTask.setResultStatus("4000");
		WXAPIFactory.setPayErrCode(-1);
	}

	/** The top-up screen as BalanceActivity opens it, its cards loaded; card 1 (100 for 95) picked. */
	void open() throws Exception {
		m = new Money(RuntimeEnvironment.getApplication());
		act = Robolectric.buildActivity(BalanceChargeActivity.class, new Intent(RuntimeEnvironment.getApplication(), BalanceChargeActivity.class)).setup().get();
		GridView grid = act.findViewById(R.id.gv_card);
		// Three cards are expected; index 1 is the 100 card sold for 95, as the total line below
		// confirms.
		until(() -> grid.getAdapter().getCount() == 3);
		grid.performItemClick(null, 1, 1);
		assertEquals("共需支付: 95.00元", ((TextView) act.findViewById(R.id.total_price_tv)).getText().toString());
	}

	/** The next screen the top-up opens once the pay button is tapped and the payment answered. */
	Intent pay(int button) {
		ShadowActivity s = shadowOf(act);
		Money.tap(act.findViewById(button));
		// Polls with peek so the screen is consumed only when it is returned.
		until(() -> s.peekNextStartedActivity() != null);
		return s.getNextStartedActivity();
	}

	@Test
	public void alipayUnpaidFailsAndCancelToasts() throws Exception {
		open();
		// With the default 4000 status, the Alipay answer opens the failed-trade screen.
		assertEquals(TradeFailedActivity.class.getName(), pay(R.id.pay_btn).getComponent().getClassName());
		// With status 6001, the screen shows the cancel toast instead of opening a new screen, and
		// the balance stays 0.
		PayTask.setResultStatus("6001");
		act.findViewById(R.id.pay_btn).performClick();
		until(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, m.balance(), 0);
	}

	@Test
	public void alipayPaidShowsSuccessAndTheServerRaisesTheBalance() throws Exception {
		open();
		PayTask.setResultStatus("9000");
		Intent success = pay(R.id.pay_btn);
		assertEquals(TradeSuccessActivity.class.getName(), success.getComponent().getClassName());
		Order order = (Order) success.getSerializableExtra("order");
		// The order carries the face value 100, not the 95 paid.
		assertEquals(100, order.getDenomination(), 0);
		// The balance rises only once the provider's paid notice for this order reaches the
		// server.
		m.providerPaid(order.getId());
		assertEquals(100, m.balance(), 0);
		TradeSuccessActivity done = Robolectric.buildActivity(TradeSuccessActivity.class, success).setup().get();
		assertEquals("充值卡100.00元", ((TextView) done.findViewById(R.id.tv_trade_info)).getText().toString());
		done.findViewById(R.id.btn_trade_ok).performClick();
		// The success screen's result is passed back by hand, and on receiving it the top-up
		// screen opens the balance screen.
		shadowOf(act).receiveResult(success, shadowOf(done).getResultCode(), null);
		assertEquals(BalanceActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unionPayCompletesOnlyOnTheProvidersNotify() throws Exception {
		open();
		Money.tap(act.findViewById(R.id.rl_union));
		Intent qr = pay(R.id.pay_btn);
		assertEquals(ParentChargeActivity.class.getName(), qr.getComponent().getClassName());
		// The pay code must quote, as out_trade_no, the same order number that the ORDER extra
		// names.
		assertTrue(qr.getStringExtra("CODE").contains("out_trade_no=\"" + qr.getStringExtra("ORDER") + "\""));
		// After Money.paidOnNotify, the top-up screen must start the success screen and the
		// balance must read 100.
		m.paidOnNotify(act, qr);
		assertEquals(TradeSuccessActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals(100, m.balance(), 0);
	}

	@Test
	public void wechatAnswerGoesThroughWXPayEntryActivity() throws Exception {
		open();
		act.findViewById(R.id.rl_wx).performClick();
		// Picking WeChat relabels the pay button.
		assertEquals("自己支付", ((TextView) act.findViewById(R.id.pay_btn)).getText().toString());
		Intent wx = pay(R.id.pay_btn);
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get();
		// With error code -1, the entry screen finishes by itself and the top-up screen then opens
		// the failed screen.
		until(entry::isFinishing);
		until(() -> shadowOf(act).peekNextStartedActivity() != null);
		assertEquals(TradeFailedActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// Error code 0 makes the second WeChat payment end on the success screen.
		WXAPIFactory.setPayErrCode(0);
		wx = pay(R.id.pay_btn);
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		until(() -> shadowOf(act).peekNextStartedActivity() != null);
		assertEquals(TradeSuccessActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
