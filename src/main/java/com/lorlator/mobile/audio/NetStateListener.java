/*
 * Turns connectivity broadcasts into a delayed request for new media addresses. start() registers
 * this object with a NetworkChangeReceiver and registers that receiver for connectivity changes.
 * It ignores the first notification after start as the initial state. Each later change cancels
 * any pending request, and a change to available schedules requestNewMS three seconds later on the
 * Daemon looper, so rapid changes collapse into a single request.
 */
package com.lorlator.mobile.audio;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.lorlator.mobile.audio.net.IRequestMSListener;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.network.INetworkStateListener;
import com.lorlator.mobile.video.network.NetworkChangeReceiver;

//网络变化监听
public class NetStateListener implements INetworkStateListener {

	private static final int REQUEST_MS_DELAY = 3000;
	private Context mContext;
	private NetworkChangeReceiver mNetworkChangeReceiver;
	private IRequestMSListener mRequestMSListener;
	private Handler mHandler;
	private Runnable mRegetMsTimeoutTask = new Runnable() {
		public void run() {
			// The listener is read when the task runs, so a listener set after scheduling is still
			// used.
			if(mRequestMSListener != null) {
				mRequestMSListener.requestNewMS();
			}
		};
	};

	private boolean mFirstNetworkNotify = true;
	private boolean mRegistered = false;

	public NetStateListener(Context context) {
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mNetworkChangeReceiver = new NetworkChangeReceiver();
		mHandler = new Handler(Daemon.looper());
	}

	public void start() {
		mNetworkChangeReceiver.addNetworkStateListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkChangeReceiver, filter);
		// This flag guards stop(), since unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		mRegistered = true;
		
		// Resetting here makes the notification after every start() be ignored, not just the first
		// one ever received.
		mFirstNetworkNotify = true;
	}

	public void stop() {
		mNetworkChangeReceiver.release();
		if(mRegistered) {
			mContext.unregisterReceiver(mNetworkChangeReceiver);
			mRegistered = false;
		}
	}
	
	//监听新的地址回来
	public void setMediaAddrsRegetListener(IRequestMSListener listener) {
		mRequestMSListener = listener;
	}

	@Override
	public void onNetworkStateChanged(boolean available) {
		if(mFirstNetworkNotify) {
			mFirstNetworkNotify = false;
			return;
		}
		// Cancelling first means a drop in connectivity also cancels a request that is still
		// waiting.
		mHandler.removeCallbacks(mRegetMsTimeoutTask);

		if(available) {// connected network
			mHandler.postDelayed(mRegetMsTimeoutTask, REQUEST_MS_DELAY);//由于网络变化了，所以拉取新的地址
		}
	}

}
