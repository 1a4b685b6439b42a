/*
 * Keeps the user name and password in a private preferences file and loads them back when built
 * with a Context. save writes both keys with a synchronous commit, and clear empties the fields
 * and the whole file.
 */
package com.zalletix.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * XMPP login of the current user: user name, password (the API access token) and resource.
 */
public class ClientConfig {
	public static final String PACKAGE_NAME = "com.velnovo.laoshibang";
	public static String RESOURCE_VALUE = "student";
	private static final String PREF = "xmpp_client";

	public String userName;
	public String pwd;
	/**
	 * Copied from RESOURCE_VALUE when the object is built, so changing that static later only
	 * affects configs created afterwards.
	 */
	public String resource = RESOURCE_VALUE;

	public ClientConfig() {
	}

	/** Loads the saved login. */
	public ClientConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// Either key reads as null when nothing was saved or after clear.
		userName = sp.getString("userName", null);
		pwd = sp.getString("pwd", null);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void save(Context context) {
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("userName", userName)
				.putString("pwd", pwd).commit();
	}

	public void clear(Context context) {
		userName = null;
		pwd = null;
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
