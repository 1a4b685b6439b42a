/*
 * Reads the versionName and versionCode values of a build-info class by reflection and caches each
 * one in a static field. Each lookup falls back to a default when the class or field is absent.
 * getVersionTag combines the two values into a release, daily or dev tag. All accessors are static
 * synchronized methods on this class, so they share one lock.
 */
package com.lorlator.mobile.audio;

import android.text.TextUtils;

import com.lorlator.mobile.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class LorlaTorVersion {

	public static final String TAG_RELEASE = "release-build";
	public static final String TAG_DAILY = "daily-build";
	public static final String TAG_DEV = "dev-build";
	public static final String DAILY_SUFFIX = "-SNAPSHOT";
	private static final String DEFAULT_VERSION = "0.0.0";
	private static final int DEFAULT_VERSION_CODE = 0;
	private static final String DEFAULT_TAG = TAG_DEV;

	/**
	 * Starts true and is cleared only when getVersionTag finds a release build.
	 */
	public static boolean DEBUG = true;

	/**
	 * null and -1 mean the value has not been read yet.
	 */
	private static String sVersionName = null;
	private static int sVersionCode = -1;
	private static String sVersionTag = null;

	public static synchronized String getVersionName() {
		if (sVersionName != null) {
			return sVersionName;
		}

		// The default is cached before the lookup, so a failure still returns "0.0.0" and is never
		// retried.
		sVersionName = DEFAULT_VERSION;
		try {
			// final Field version
			Class<?> clazz = Class
					.forName("com.lorlator.mobile.util.YYMediaSDKBuildInfo");
			Field[] fields = clazz.getDeclaredFields();
			Field f;
			for (int i = 0, count = fields.length; i < count; i++) {
				f = fields[i];
				// Only public static final fields are matched, and for those f.get(null) reads the
				// static value.
				if ((f.getModifiers() & Modifier.STATIC) == Modifier.STATIC
						&& (f.getModifiers() & Modifier.FINAL) == Modifier.FINAL
						&& (f.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
					if (f.getName().equals("versionName")) {
						Object value = f.get(null);
						// Any value type is turned into text by concatenation, and an empty result
						// keeps the default.
						if (value != null && !TextUtils.isEmpty(value + "")) {
							sVersionName = value + "";
						}
						Log.v("YYMediaSDK",
								"com.lorlator.mobile.util.YYMediaSDKBuildInfo."
										+ f.getName() + " = " + sVersionName);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("YYMediaSDK",
					"com.lorlator.mobile.util.YYMediaSDKBuildInfo not exists.");
		}

		return sVersionName;
	}

	public static synchronized int getVersionCode() {
		if (sVersionCode != -1) {
			return sVersionCode;
		}

		sVersionCode = DEFAULT_VERSION_CODE;
		try {
			// final Field version
			Class<?> clazz = Class
					.forName("com.lorlator.mobile.util.YYMediaSDKBuildInfo");

			Field[] fields = clazz.getDeclaredFields();
			Field f;
			for (int i = 0, count = fields.length; i < count; i++) {
				f = fields[i];
				if ((f.getModifiers() & Modifier.STATIC) == Modifier.STATIC
						&& (f.getModifiers() & Modifier.FINAL) == Modifier.FINAL
						&& (f.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
					if (f.getName().equals("versionCode")) {
						Object value = f.get(null);
						if (value != null && !TextUtils.isEmpty(value + "")) {
							try {
								// Parses the value's string form, so both an int field and a
								// numeric String work. Text such as "1.2" throws, is caught, and
								// leaves the cached code at 0.
								sVersionCode = Integer.parseInt(value + "");
								Log.v("YYMediaSDK",
										"com.lorlator.mobile.util.YYMediaSDKBuildInfo."
												+ f.getName() + " = "
												+ sVersionCode);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("YYMediaSDK",
					"com.lorlator.mobile.util.YYMediaSDKBuildInfo not exists.");
		}

		return sVersionCode;
	}

	/**
	 * Reads the version name and code through their getters, so they are loaded on first use.
	 * Only a release tag turns DEBUG off.
	 */
	public static synchronized String getVersionTag() {
		if (sVersionTag != null) {
			return sVersionTag;
		}

		sVersionTag = DEFAULT_TAG;

		// A code of 0, including the default after a failed lookup, means dev whatever the name
		// is. After that, "-SNAPSHOT" anywhere in the name means daily, and a name of "0.0.0"
		// means dev. Example: code 12 with "2.1.0-SNAPSHOT" gives daily, and code 12 with "2.1.0"
		// gives release.
		if (getVersionCode() == 0) {
			sVersionTag = TAG_DEV;
		} else if (getVersionName().contains(DAILY_SUFFIX)) {
			sVersionTag = TAG_DAILY;
		} else if (getVersionName().equalsIgnoreCase(DEFAULT_VERSION)) {
			sVersionTag = TAG_DEV;
		} else {
			sVersionTag = TAG_RELEASE;
			DEBUG = false;
		}

		return sVersionTag;
	}

}
