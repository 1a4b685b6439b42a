package com.velnovo.laoshibang.ui.activity;

import com.velnovo.laoshibang.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.Random;
import java.util.function.BooleanSupplier;

/** The money tests' side of the backend stand-in: a fresh logged-in user, its API, and waiting on the app. */
final class Money {
	static final String API = "http://api.tutor.example";
	/**
	 * "137" and a number from 10000000 to 99999998: always 11 digits, e.g. nextInt 0 gives
	 * "13710000000".
	 */
	final String phone = "137" + (10000000 + new Random().nextInt(89999999));
	String token;

	/** Registers a fresh user on the server and logs the app in as LoginActivity does. */
	Money(Context ctx) throws Exception {
		token = Stubs.register(phone, "secret12");
		PreferencesUtil.setUserName(phone, ctx);
		PreferencesUtil.setAccessToken(token, ctx);
		NetCenter.Instance(ctx).initToken(token);
	}

	/** The stand-in's answer; params go in the query for GET and as a form otherwise. */
	JSONObject call(String method, String path, String... kv) throws Exception {
		return Stubs.call(method, path, token, kv);
	}

	/** Pays an order as the payment provider's notify would (test-only route). */
	void providerPaid(String orderNumber) throws Exception {
		call("POST", "/_test/pay/notify", "order_number", orderNumber);
	}

	/** The screen that awaits a payment (opened by charge with qr): still waiting before the provider's
	 *  notify, done with RESULT_OK once it came, handed back to charge. */
	void paidOnNotify(Activity charge, Intent qr) throws Exception {
		ParentChargeActivity wait = Robolectric.buildActivity(ParentChargeActivity.class, qr).setup().get();
		ImageView code = wait.findViewById(R.id.iv_code);
		// Polling starts only once the QR code is drawn.
		until(() -> code.getDrawable() != null);
		// Ten polls without a notify: the screen must still be waiting.
		ParentChargeActivityTest.poll(wait, 10);
		assertFalse(wait.isFinishing());
		providerPaid(qr.getStringExtra("ORDER"));
		ParentChargeActivityTest.poll(wait, 3);
		assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
		// Hands the result back to charge as the system would after the waiting screen finishes.
		shadowOf(charge).receiveResult(qr, Activity.RESULT_OK, null);
	}

	/** Buys a point card and has it paid: the balance rises by its par value. */
	void topUp(String cardId) throws Exception {
		providerPaid(call("POST", "/order", "cardId", cardId).getJSONObject("data").getString("orderNumber"));
	}

	double balance() throws Exception {
		return call("GET", "/user/balance").getJSONObject("data").getDouble("points");
	}

	/** Runs the main looper (its clock too) until cond holds (requests run on background threads), at most 10 s. */
	static void until(BooleanSupplier cond) {
		try {
			Stubs.await(cond::getAsBoolean);
		} catch (Exception e) {
			// Checked exceptions become AssertionError, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Taps v as a finger does, once the screen is drawn: it is on screen with a size, and a button shows its word. */
	static void tap(View v) {
		// Idling first runs pending layout, so the size check sees the drawn view.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("not shown or no size", v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
		assertTrue("no word", !(v instanceof TextView) || ((TextView) v).getText().length() > 0);
		v.performClick();
	}

	/** Rows of a pull-to-refresh list, without its header and footer. */
	static int rows(ListView list) {
		// The adapter must already be set; there is no null check here.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the list's "load more" footer row. */
	static void loadMore(ListView list) {
		// The footer is the adapter's last position.
		View foot = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		((ViewGroup) foot).getChildAt(0).performClick();
	}
}
