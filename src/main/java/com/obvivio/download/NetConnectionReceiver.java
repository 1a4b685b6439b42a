/*
 * Listens for connectivity broadcasts and passes the new network type to DownloadCenter when the
 * active network's type differs from the last one seen and that network is connected.
 */
package com.obvivio.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetConnectionReceiver extends BroadcastReceiver {

	private static final String TAG = NetConnectionReceiver.class.getName();
	private DownloadCenter dc;

	public NetConnectionReceiver(DownloadCenter dc) {
		this.dc = dc;
	}	
	/**
	 * Static, so the last seen type is shared by all receiver instances and kept across
	 * re-registration.
	 */
	private static int lastType = -1;
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();		
		Log.d(TAG, "网络状态改变 action=" + action+" lastType="+lastType);
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Skips the update when there is no active network or background data is turned off.
		if (info == null || !connManager.getBackgroundDataSetting()) {
			Log.d(TAG, "您的网络连接已中断");
		} else {
			// 网络类型变化时才通知下载中心
			int netType = info.getType();
			if(netType!=lastType) {
				if(info.isConnected()){
					dc.changeNetState(netType);
				}else{
					Log.d(TAG, "the connection was broken...........type:"+info.getTypeName()+" status"+info.getDetailedState());
				}
				// Updated even when the network is not connected, so a later connected broadcast
				// of the same type sends no update.
				lastType=netType;
			}
		}
	}
}
