/*
 * Shows the splash layout and, after an 800 ms delay, runs start-up work on a background thread.
 * That work sets the client resource to "student", sets up the image loader, copies server
 * settings into shared preferences and registers for push under the stored user name or
 * "anonymous". The worker then posts message 1 or 2 to mHandler. handleMessage sends 1 to the
 * guide or main screen, and sends 2 to a device-binding POST whose onPostRequest posts 1 again.
 * Binding happens only while the push_pref flag BINDDEVICES is false and both an access token and
 * a user name are stored.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalletix.xmpp.ClientConfig;
import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.download.DBManager;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.velnovo.laoshibang.util.UpdateManager;
import com.velnovo.mediaservice.MediaService;
import com.mj.ahttp.RequestParameter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import hhi.xte.uga;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

	/**
	 * Posted from onCreate and removed in onDestroy. It only starts a worker thread, so the
	 * blocking request in getSettingShowRank stays off the thread that runs mHandler.
	 */
	private Runnable loadingRun = new Runnable() {

		@Override
		public void run() {

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Must be set before bindDevices runs, because that method builds appName from
					// this value, giving "android_student".
					ClientConfig.RESOURCE_VALUE = "student";
					MediaService.getVersion();
					ImageLoaderConfiguration configuration = ImageLoaderConfiguration
							.createDefault(LoadingActivity.this);
					ImageLoader.getInstance().init(configuration);

					getSettingShowRank();

					// Skips push registration and navigation if the activity was finished while
					// the settings request was blocking.
					if (!isFinishing()) {
						String account = PreferencesUtil
								.getUserName(LoadingActivity.this);
						if (TextUtils.isEmpty(account)) {
							account = "anonymous";
						}

						XGPushManager.registerPush(getApplicationContext(),
								account);
						// 2 = bind the device first, 1 = go on to the next screen
						if (!checkBindDevices() && checkToken()) {
							mHandler.sendEmptyMessage(2);
						} else {
							mHandler.sendEmptyMessage(1);
						}

					}

				}
			}).start();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_loading);

		/**
		 * 初始化数据库
		 */
		DBManager.init(this);
		/** debug开关 */
		StatConfig.setDebugEnable(false);
		/** 开启抓取异常功能 */
		StatConfig.setAutoExceptionCaught(true);
		StatService.trackCustomEvent(this, "onCreate", "");
		mHandler.postDelayed(loadingRun, 800);
		XGPushConfig.enableDebug(this, Config.isDebug);

		uga.a(this);
	}

	/**
	 * Blocks on a GET, so it must not run on the main thread. Missing keys fall back to false for
	 * optBoolean and 0 for optInt. Any exception, such as a response with no "data" object, is
	 * printed and leaves the stored values unchanged.
	 */
	private void getSettingShowRank() {
		RequestParameter rp = RequestParameter
				.build("https://api.tutorapp.example/qa/settings");

		try {
			String response = NetCenter.Instance(this).get(rp);

			if (response != null && !TextUtils.isEmpty(String.valueOf(response))) {
				JSONObject object = new JSONObject(response)
						.getJSONObject("data");

				boolean setting = object.optBoolean("showRank");
				SharedPreferences.Editor editor = PreferencesUtil.getSharedPreference(this).edit();
				editor.putBoolean("isShowRank", setting)
						.putInt("maxTutorTime",
								object.optInt("maxLengthPerTutor"))
						.putInt("overdraft",
								object.optInt("maxTutorArrearageMinute"));
				editor.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			/* 跳向引导页或主Activity */
			boolean isFrist = PreferencesUtil.getSharedPreference(
					LoadingActivity.this).getBoolean("FirstStart", true);
			// 版本号
			long lastVersion = PreferencesUtil.getSharedPreference(
					LoadingActivity.this).getLong("lastVersion", 0);

			int versionCode = UpdateManager
					.getVersionCode(LoadingActivity.this);

			// A version change always leads to the guide, even when FirstStart is false. With the
			// default of 0, a first install with versionCode 12 stores 12 and shows the guide; the
			// next launch finds 12 equal to 12 and falls through to the FirstStart check.
			if (lastVersion != versionCode) {
				SharedPreferences.Editor editor = PreferencesUtil.getSharedPreference(
						LoadingActivity.this).edit();
				editor.putLong("lastVersion", (long) versionCode).commit();
				Intent intent = new Intent(LoadingActivity.this,
						GuideActivity.class);
				startActivity(intent);

			} else if (isFrist) {
				Intent intent = new Intent(LoadingActivity.this,
						GuideActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(LoadingActivity.this,
						PrimaryActivity.class);
				startActivity(intent);
			}

			// Finishing after starting the next screen keeps Back from returning to the splash,
			// and the fade_out animation covers the exit.
			this.finish();
			this.overridePendingTransition(0, R.anim.fade_out);
			break;

		case 2:
			SharedPreferences sp = getSharedPreferences("push_pref",
					Context.MODE_PRIVATE);
			// Falls back to an empty token when none was stored, and the bind request is still
			// sent with it.
			String token = sp.getString("PUSHTOKEN", "");

			bindDevices(token);
			break;

		default:
			break;
		}
	}

	private void bindDevices(String token) {
		RequestParameter rp = RequestParameter
				.build("https://api.tutorapp.example/user/device");

		// Device identifiers are best effort: if reading them throws, the exception is printed and
		// the request still goes out with the remaining fields.
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			rp.put("imei", tm.getDeviceId());
			rp.put("imsi", tm.getSimSerialNumber());
		} catch (Exception e) {
			e.printStackTrace();
		}

		rp.put("xingeToken", token);
		rp.put("appName", "android_" + ClientConfig.RESOURCE_VALUE);
		rp.put("osType", "android");
		rp.put("os-version", android.os.Build.VERSION.RELEASE);
		rp.put("deviceModel", android.os.Build.MODEL);

		NetCenter.Instance(this).post(rp, new ResponseHandler<Boolean>(this) {

			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);

			}

			@Override
			public void onSuccess(RequestParameter parameter, Boolean response) {
				SharedPreferences sf = getSharedPreferences("push_pref",
						Context.MODE_PRIVATE);

				// Marks this device as bound, so checkBindDevices makes later launches skip
				// message 2.
				sf.edit().putBoolean("BINDDEVICES", true).commit();
			}

			@Override
			public void onPostRequest(RequestParameter parameter) {
				// Launch continues from here through message 1 once the bind request completes,
				// unless the activity is already finishing.
				try {
					if (!isFinishing()) {
						mHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the delayed start-up runnable and any queued navigation messages so none of them
		// act on a destroyed activity.
		mHandler.removeCallbacks(loadingRun);
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
	}

	private boolean checkToken() {
		return !TextUtils.isEmpty(PreferencesUtil.getAccessToken(this))
				&& !TextUtils.isEmpty(PreferencesUtil.getUserName(this));
	}

	private boolean checkBindDevices() {
		return getSharedPreferences("push_pref", Context.MODE_PRIVATE)
				.getBoolean("BINDDEVICES", false);
	}

}
