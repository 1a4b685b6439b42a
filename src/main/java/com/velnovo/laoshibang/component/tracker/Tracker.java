/*
 * Keeps one process-wide dispatcher that passes each tracking call, in list order, to every
 * registered ITracker backend; the constructor registers a single YMTracker. Callers get it
 * through instance(context), which also hands the context to that backend, so instance must run
 * before lifecycle tracking. Two static helpers read the app's version name and the device id.
 */
package com.velnovo.laoshibang.component.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tracker{
	
	/**
	 * Created lazily by instance and kept for the life of the process.
	 */
	private static Tracker tracker = null;
	
	private List<ITracker> trackers = null;
	
	private Tracker(Context context){
		trackers = new ArrayList<ITracker>();
		// _instance casts element 0 to YMTracker, so a YMTracker must stay first in this list.
		trackers.add(new YMTracker());
	}
	
	public static Tracker instance(Context context){
		if(tracker == null){
			tracker = new Tracker(context);
		}
		// Runs on every call, not just the first, so the backend holds the context from the latest
		// call.
		tracker._instance(context);
		return tracker;
	}
	
	private void _instance(Context context){
		((YMTracker)trackers.get(0)).instance(context);
	}
	
	public static String getVersionName(Context context) {  
        String version = "Package name not found";  
        try {  
            PackageInfo pi = context.getPackageManager().getPackageInfo(  
                    context.getPackageName(), 0);  
            version = pi.versionName;  
        } catch (PackageManager.NameNotFoundException e) {  
        }  
        return version;  
    }
	
	 public static String getIMEI(Context context) {  
	        TelephonyManager telephonyManager = (TelephonyManager) context  
	                .getSystemService(Context.TELEPHONY_SERVICE);  
	        String IMEI = telephonyManager.getDeviceId();  
	        return IMEI;  
	    }
	
	public void trackPageStart(PageInfo pageInfo){
		Iterator<ITracker> iterator = trackers.iterator();
		while(iterator.hasNext()){
			iterator.next().trackPageStart(pageInfo);
		}
	}
	
	public void trackPageEnd(PageInfo pageInfo){
		Iterator<ITracker> iterator = trackers.iterator();
		while(iterator.hasNext()){
			iterator.next().trackPageEnd(pageInfo);
		}
	}
	
	public void trackClick(String label, View view){
		Iterator<ITracker> iterator = trackers.iterator();
		while(iterator.hasNext()){
			iterator.next().trackClick(label, view);
		}
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Iterator<ITracker> iterator = trackers.iterator();
		while(iterator.hasNext()){
			iterator.next().trackEvent(category, action, label, value);
		}
	}

	public void trackLifeCycle(int life) {
		Iterator<ITracker> iterator = trackers.iterator();
		while(iterator.hasNext()){
			iterator.next().trackLifeCycle(life);
		}
	}
}
