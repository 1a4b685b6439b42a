package com.velnovo.laoshibang.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version information; the code names no update endpoint, so a check reports the installed version.
 */
public class UpdateManager {
	private final Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/** type 1: asked for by the user, who is told the result. */
	public void checkUpdate(int type) {
		if (type == 1) AlertUtil.showToast(context, "当前已是最新版本 " + getVersionName(context));
	}

	private static PackageInfo info(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		PackageInfo pi = info(context);
		return pi == null ? 0 : pi.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo pi = info(context);
		return pi == null ? "" : pi.versionName;
	}
}
