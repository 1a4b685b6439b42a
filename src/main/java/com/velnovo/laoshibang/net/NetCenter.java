/*
 * Wraps the shared NetTool as a lazily built singleton. The first Instance() call reads the stored
 * access token and, when there is one, installs it as a "Bearer" Authorization header. The request
 * methods pass straight through to NetTool.Instance().
 */
package com.velnovo.laoshibang.net;

import android.content.Context;
import android.text.TextUtils;

import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.util.PreferencesUtil;

/**
 * The app's front over the shared NetTool; the access token travels as an Authorization header
 * on NetTool's client, so direct NetTool calls carry it too.
 */
public class NetCenter {
	private static final String AUTH = "Authorization";
	private static NetCenter center;
	private final Context context;

	private NetCenter(Context context) {
		this.context = context;
		String token = PreferencesUtil.getAccessToken(context);
		if (!TextUtils.isEmpty(token)) initToken(token);
	}

	public static synchronized NetCenter Instance(Context context) {
		// Only the first caller's context is kept; later calls return the same object whatever
		// context they pass.
		if (center == null) center = new NetCenter(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		return center;
	}

	public void initToken(String accessToken) {
		// A token "abc" becomes the header value "Bearer abc".
		NetTool.Instance().configHead(AUTH, "Bearer " + accessToken);
	}

	public void clearToken() {
		NetTool.Instance().getHttpClient().removeHeader(AUTH);
	}

	public void get(RequestParameter rp, HTTPListener listener) { NetTool.Instance().get(rp, listener); }
	public void post(RequestParameter rp, HTTPListener listener) { NetTool.Instance().post(rp, listener); }
	public void put(RequestParameter rp, HTTPListener listener) { NetTool.Instance().put(rp, listener); }
	public void delete(RequestParameter rp, HTTPListener listener) { NetTool.Instance().delete(rp, listener); }

	/**
	 * Returns the body to the caller instead of a listener, and passes on any exception NetTool
	 * throws.
	 */
	public String get(RequestParameter rp) throws Exception { return NetTool.Instance().get(rp); }
}
