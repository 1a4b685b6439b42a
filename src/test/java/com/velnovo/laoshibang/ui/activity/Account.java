package com.velnovo.laoshibang.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The account tests' side of the stand-in backend: plain HTTP calls to its API, and waiting on the app. */
final class Account {
	static final String API = "http://api.tutorapp.example";

	final String phone = "139" + (10000000 + new Random().nextInt(89999999));
	String password = "secret12";
	String token;

	/** Idles the main looper until cond holds (requests run on background threads), at most 10 s. */
	static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** {HTTP status, body}; params go in the query for GET/DELETE and as a form otherwise. */
	static Object[] call(String method, String url, String token, String... kv) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		boolean inQuery = method.equals("GET") || method.equals("DELETE");
		HttpURLConnection c = (HttpURLConnection) new URL(inQuery && q.length() > 0 ? url + "?" + q : url).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
		if (!inQuery) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream o = c.getOutputStream()) { o.write(q.toString().getBytes("UTF-8")); }
		}
		int code = c.getResponseCode();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) in.transferTo(b);
		}
		return new Object[] { code, b.toString("UTF-8") };
	}

	static JSONObject json(Object[] r) throws Exception {
		return new JSONObject((String) r[1]);
	}

	/** The code the stand-in sent to this phone (null if none), as its SMS gateway would deliver it. */
	String smsCode() throws Exception {
		return json(call("GET", API + "/_test/sms/" + phone, null)).optString("code", null);
	}

	/** Registers this phone on the server through its API and keeps the token. */
	Account register() throws Exception {
		call("GET", API + "/app/register/checkCode", null, "phoneNumber", phone);
		token = json(call("POST", API + "/register/student", null, "username", phone, "password", password,
				"checkCode", smsCode(), "invitationCode", "")).getString("access_token");
		return this;
	}

	/** The server's view of the user (GET /user). */
	JSONObject user() throws Exception {
		return json(call("GET", "http://api.app.example/user", token, new String[0])).getJSONObject("data");
	}

	/** Logs the app in as LoginActivity does, plus the ids the profile screens read. */
	Account loginApp(Context ctx) throws Exception {
		PreferencesUtil.setUserName(phone, ctx);
		PreferencesUtil.setAccessToken(token, ctx);
		PreferencesUtil.putString("UserId", user().getString("id"), ctx);
		NetCenter.Instance(ctx).initToken(token);
		return this;
	}

	/** Whether the server logs in with that password (the login LoginActivity calls). */
	boolean canLogin(String pwd) throws Exception {
		return (int) call("POST", API + "/login", null, "username", phone, "password", pwd)[0] == 200;
	}
}
