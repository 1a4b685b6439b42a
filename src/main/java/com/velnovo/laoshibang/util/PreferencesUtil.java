/*
 * Wraps one private SharedPreferences file for string values and login state. Every write goes
 * through commit, so it is on disk when the call returns.
 */
package com.velnovo.laoshibang.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's main preference store: login token and user name, profile fields and start-up flags.
 */
public class PreferencesUtil {
	private static final String NAME = "laoshibang";
	private static final String ACCESS_TOKEN = "AccessToken";
	private static final String USER_NAME = "UserName";

	public static SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String def, Context context) {
		return getSharedPreference(context).getString(key, def);
	}

	public static void putString(String key, String value, Context context) {
		getSharedPreference(context).edit().putString(key, value).commit();
	}

	public static String getAccessToken(Context context) {
		return getString(ACCESS_TOKEN, "", context);
	}

	public static void setAccessToken(String token, Context context) {
		putString(ACCESS_TOKEN, token, context);
	}

	public static String getUserName(Context context) {
		return getString(USER_NAME, "", context);
	}

	public static void setUserName(String name, Context context) {
		putString(USER_NAME, name, context);
	}

	/** Logged in: both token and user name are stored. */
	public static boolean checkToken(Context context) {
		// Counts as logged out if either field is missing or empty.
		return !TextUtils.isEmpty(getAccessToken(context)) && !TextUtils.isEmpty(getUserName(context));
	}

	/** Clears login, profile and push data; keeps FirstStart and lastVersion. */
	public static void logout(Context context) {
		SharedPreferences sp = getSharedPreference(context);
		// Both values are read before the clear; absent keys fall back to true and 0 and are then
		// written back.
		boolean firstStart = sp.getBoolean("FirstStart", true);
		long lastVersion = sp.getLong("lastVersion", 0);
		sp.edit().clear().putBoolean("FirstStart", firstStart).putLong("lastVersion", lastVersion).commit();
		// A second store, holding push data, is wiped entirely.
		context.getSharedPreferences("push_pref", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
