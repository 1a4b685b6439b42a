/*
 * Buys an answer package the way a user would. buy opens PackageOrderActivity for a Junior2 pupil,
 * taps the row's buy button and then the dialog's confirm, and returns the intent for
 * PackageChargeActivity. pay builds that screen from the intent, checks the amount due and taps
 * pay; next waits for the screen it then starts and returns its name. One test pays from the
 * balance, failing first with no funds and then succeeding after two top-ups. The other pays
 * through the QR screen, which completes only once the provider's notify is posted.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Money.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Buy a package: the grade's packages, the confirm dialog, then paid through Alipay, from the balance or by Union pay. */
@RunWith(RobolectricTestRunner.class)
public class PackageOrderActivityTest {

	@Test
	public void buyUnpaidThenFromTheBalance() throws Exception {
		Money m = new Money(RuntimeEnvironment.getApplication());
		Intent buy = buy();
		// With no balance, the whole price of 299.00 is due and the payment fails.
		PackageChargeActivity charge = pay(buy, "还需支付: 299.00元");
		assertEquals(TradeFailedActivity.class.getName(), next(charge));
		assertTrue("pay method can be changed again", charge.findViewById(R.id.rb_wx).isEnabled());
		// The failed payment creates no subscription.
		assertEquals(0, m.call("GET", "/user/subscriptions").getJSONArray("data").length());
		m.topUp("c3");
		m.topUp("c3");
		// After two top-ups nothing remains to pay, and the same intent opens a new charge screen.
		assertEquals(TradeSuccessActivity.class.getName(), next(pay(buy, "还需支付: 0.00元")));
		// 101 left after the 299 price means the two c3 cards together added 400.
		assertEquals(101, m.balance(), 0);
		assertEquals(600, m.call("GET", "/user/subscriptions").getJSONArray("data").getJSONObject(0).getInt("availableTutoringQuantity"));
	}

	@Test
	public void unionPayCompletesOnlyOnTheProvidersNotify() throws Exception {
		Money m = new Money(RuntimeEnvironment.getApplication());
		PackageChargeActivity charge = Robolectric.buildActivity(PackageChargeActivity.class, buy()).setup().get();
		// Chooses the row for paying by card before pressing pay, which leads to the QR screen.
		Money.tap(charge.findViewById(R.id.rl_union));
		Money.tap(charge.findViewById(R.id.pay_btn));
		until(() -> shadowOf(charge).peekNextStartedActivity() != null);
		Intent qr = shadowOf(charge).getNextStartedActivity();
		assertEquals(ParentChargeActivity.class.getName(), qr.getComponent().getClassName());
		// Returns RESULT_OK from the QR screen to the charge screen only after the notify, and
		// only then may the success screen start.
		m.paidOnNotify(charge, qr);
		assertEquals(TradeSuccessActivity.class.getName(), next(charge));
		assertEquals(600, m.call("GET", "/user/subscriptions").getJSONArray("data").getJSONObject(0).getInt("availableTutoringQuantity"));
	}

	/** A junior pupil's first package, bought as a finger does (its row's button, then the dialog's): the charge screen's intent. */
	static Intent buy() {
		Application app = RuntimeEnvironment.getApplication();
		// The grade preference decides which packages the order screen lists.
		PreferencesUtil.putString("UserGradeType", "Junior2", app);
		PackageOrderActivity act = Robolectric.setupActivity(PackageOrderActivity.class);
		ListView list = ((PullToRefreshListView) act.findViewById(R.id.lv_package)).getRefreshableView();
		until(() -> Money.rows(list) == 1 && list.getChildCount() > list.getHeaderViewsCount());
		Money.tap(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btn_buy));
		// The confirm dialog is a PopupWindow, so it is found through the application's latest
		// popup.
		Money.tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dialog_confirm));
		return shadowOf(act).getNextStartedActivity();
	}

	/** Opens the charge screen as the confirm dialog does, checks what is due and pays. */
	static PackageChargeActivity pay(Intent buy, String due) {
		PackageChargeActivity charge = Robolectric.buildActivity(PackageChargeActivity.class, buy).setup().get();
		TextView bill = charge.findViewById(R.id.total_price_tv);
		// The amount due arrives asynchronously, so the test waits for any text before comparing
		// it.
		until(() -> bill.getText().length() > 0);
		assertEquals(due, bill.getText().toString());
		Money.tap(charge.findViewById(R.id.pay_btn));
		return charge;
	}

	/** The screen the charge screen opens once the payment is answered. */
	static String next(PackageChargeActivity charge) {
		// Peeks first so the wait does not consume the intent that the next line then takes.
		until(() -> shadowOf(charge).peekNextStartedActivity() != null);
		return shadowOf(charge).getNextStartedActivity().getComponent().getClassName();
	}
}
