/*
 * Checks for a newer build and installs it. checkUpdate either toasts that the app is current or
 * shows a yes/no dialog. Confirming calls download, and its completion callback opens the system
 * package installer. The static version helpers read the installed package through PackageManager.
 */
package com.velnovo.laoshibang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;

import com.mj.ahttp.RequestParameter;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.DownloadCenter;
import com.obvivio.download.FileBlock;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;

import org.json.JSONObject;

import java.io.File;

/**
 * Version information, and the update check: the backend's newest version (GET /app/version on the app's
 * API host) against the installed version code; a newer one is offered for download through DownloadCenter.
 */
public class UpdateManager {
	private final Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/** type 1: asked for by the user, who is told the result. */
	public void checkUpdate(int type) {
		// Any other type returns without sending a request.
		if (type != 1) return;
		NetCenter.Instance(context).get(RequestParameter.build("https://api.app.example/app/version"), new ResponseHandler<JSONObject>(context) {

			@Override
			public JSONObject parser(String response) throws Exception {
				// Only the "data" object is passed on; if it is missing, parsing fails.
				return new JSONObject(response).getJSONObject("data");
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, final JSONObject newest) {
				// An equal or lower versionCode counts as current; a missing field reads as 0 and
				// is not treated as newer.
				if (newest.optInt("versionCode") <= getVersionCode(context)) {
					AlertUtil.showToast(context, "当前已是最新版本 " + getVersionName(context));
					return;
				}
				// context is cast to Activity to anchor the dialog on its window, so checkUpdate
				// needs an Activity context.
				new MessageDialogYesNo(context).build(new MessageDialogYesNo.MessageDialogListener() {

					@Override
					public void confirm() {
						download(newest.optString("url"));
					}

					@Override
					public void cancel() {

					}
				}, "下载", "取消").setContent("发现新版本 " + newest.optString("versionName"))
						.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
		});
	}

	/** Downloads the package, then hands it to the system's installer. */
	private void download(String url) {
		// The file goes in the download folder, named after the URL's last path segment plus
		// ".apk".
		final File apk = new File(CacheFileDirUtil.getInstance().getDownloadDir(), Uri.parse(url).getLastPathSegment() + ".apk");
		AlertUtil.showToast(context, "正在下载新版本");
		DownloadCenter.instance().downFile(new FileBlock(url, apk.getPath(), new DownloadCallback() {

			@Override
			public void completed(FileBlock dt) {
				// FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity context; the
				// installer gets a file Uri of the saved package.
				context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

			@Override
			public void started(FileBlock dt) {
			}

			@Override
			public void restarted(FileBlock dt, int writed, int length, double speed) {
			}

			@Override
			public void pasued(FileBlock dt) {
			}

			@Override
			public void failed(FileBlock dt) {
			}

			@Override
			public void canceled(FileBlock dt) {
			}

			@Override
			public void buffered(FileBlock fileBlock, int read, int contentLen, double speed) {
			}
		}));
	}

	private static PackageInfo info(Context context) {
		try {
			// Flags 0: only basic package info is requested.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Callers then get default values instead of an exception.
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
