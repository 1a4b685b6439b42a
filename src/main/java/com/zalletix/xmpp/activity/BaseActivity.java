/*
 * Routes Handler messages to the overridable handleMessage while holding the activity only weakly,
 * so pending messages do not keep it alive.
 */
package com.zalletix.xmpp.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class BaseActivity extends Activity {
	protected Handler mHandler = new MHandler(this);

	protected void handleMessage(Message msg) {

	}

	private static class MHandler extends Handler {
		private final WeakReference<BaseActivity> mActivity;

		public MHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is silently dropped.
			BaseActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
