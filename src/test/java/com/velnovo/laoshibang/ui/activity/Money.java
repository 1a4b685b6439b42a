package com.velnovo.laoshibang.ui.activity;

import com.velnovo.laoshibang.Stubs;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The money tests' side of the backend stand-in: a fresh logged-in user, its API, and waiting on the app. */
final class Money {
	static final String API = "http://api.tutor.example";
	final String phone = "137" + (10000000 + new Random().nextInt(89999999));
	String token;

	/** Registers a fresh user on the server and logs the app in as LoginActivity does. */
	Money(Context ctx) throws Exception {
		call("GET", "/app/register/checkCode", "phoneNumber", phone);
		String code = call("GET", "/_test/sms/" + phone).getString("code");
		token = call("POST", "/register/student", "username", phone, "password", "secret12", "checkCode", code).getString("access_token");
		PreferencesUtil.setUserName(phone, ctx);
		PreferencesUtil.setAccessToken(token, ctx);
		NetCenter.Instance(ctx).initToken(token);
	}

	/** The stand-in's answer; params go in the query for GET and as a form otherwise. */
	JSONObject call(String method, String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		boolean get = method.equals("GET");
		HttpURLConnection c = (HttpURLConnection) new URL(API + path + (get ? "?" + q : "")).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
		if (!get) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream o = c.getOutputStream()) { o.write(q.toString().getBytes("UTF-8")); }
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Pays an order as the payment provider's notify would (test-only route). */
	void providerPaid(String orderNumber) throws Exception {
		call("POST", "/_test/pay/notify", "order_number", orderNumber);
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
			throw new AssertionError(e);
		}
	}

	/** Rows of a pull-to-refresh list, without its header and footer. */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the list's "load more" footer row. */
	static void loadMore(ListView list) {
		View foot = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		((ViewGroup) foot).getChildAt(0).performClick();
	}
}
