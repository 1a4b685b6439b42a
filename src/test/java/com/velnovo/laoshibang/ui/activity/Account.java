package com.velnovo.laoshibang.ui.activity;

import android.content.Context;

import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;

/** A user of the account tests, on the backend stand-in (through {@link Stubs}). */
public final class Account {
	public final String phone = Stubs.newPhone();
	public final String password = "secret12";
	public String token;

	/** Idles the main looper until cond holds (requests run on background threads); bounded. */
	public static void until(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// Any exception from cond counts as false, so polling continues until it holds or the
		// minute runs out.
		Stubs.await(() -> { try { return cond.call(); } catch (Exception e) { return false; } });
	}

	/** The code the stand-in sent to this phone (null if none), as its SMS gateway would deliver it. */
	public String smsCode() throws Exception {
		// optString gives null when the inbox has no code for this phone.
		return Stubs.call("GET", "/_test/sms/" + phone, null).optString("code", null);
	}

	public Account register() throws Exception {
		// Must run before user() or loginApp, which need the token.
		token = Stubs.register(phone, password);
		return this;
	}

	/** The server's view of the user (GET /user). */
	public JSONObject user() throws Exception {
		return Stubs.call("GET", "/user", token).getJSONObject("data");
	}

	/** Logs the app in as LoginActivity does, plus the student id the profile screens read. */
	public Account loginApp(Context ctx) throws Exception {
		PreferencesUtil.setUserName(phone, ctx);
		PreferencesUtil.setAccessToken(token, ctx);
		// The id comes from the server, so loginApp needs a registered account and makes a network
		// call.
		PreferencesUtil.putString("UserId", user().getString("id"), ctx);
		NetCenter.Instance(ctx).initToken(token);
		return this;
	}

	/** Whether the stand-in logs this user in with that password. */
	public boolean canLogin(String pwd) throws Exception {
		// Reads "status" from the JSON body. A missing field gives 0 and so false.
		return Stubs.call("POST", "/login", null, "username", phone, "password", pwd).optInt("status") == 200;
	}
}
