/*
 * Forwards page and lifecycle tracking to the Umeng MobclickAgent SDK; clicks and events are
 * accepted and ignored.
 */
package com.velnovo.laoshibang.component.tracker;

import android.content.Context;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class YMTracker implements ITracker{
	
	private Context mContext;

	public YMTracker(){
		MobclickAgent.openActivityDurationTrack(false);
	}
	
	public void instance(Context context){
		mContext = context;
	}

	public void trackPageStart(PageInfo pageInfo) {
		// The page key is name#path, e.g. name Home and path /main give Home#/main; trackPageEnd
		// builds the same key.
		MobclickAgent.onPageStart(pageInfo.name + "#" + pageInfo.path);
	}

	public void trackPageEnd(PageInfo pageInfo) {
		MobclickAgent.onPageEnd(pageInfo.name + "#" + pageInfo.path);
	}

	public void trackClick(String name, View sender) {
		
	}

	public void trackEvent(String category, String action, String label,	Long value) {
		
	}

	/**
	 * Uses the context stored by instance(); codes other than ONPAUSE and ONRESUME do nothing.
	 */
	public void trackLifeCycle(int life) {
		switch(life){
		case ITracker.ONPAUSE:
			MobclickAgent.onPause(mContext);
			break;
		case ITracker.ONRESUME:
			MobclickAgent.onResume(mContext);
			break;
		}
	}
	
}
