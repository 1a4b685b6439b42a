/*
 * Resolves users by name through three tiers: an in-memory LruCache, then the local database via
 * DBHelper, then a pluggable RemoteCall. A remote hit is written back to both the database and the
 * cache.
 */
package com.mj.userdistributed;

import android.content.Context;
import android.util.LruCache;

import com.mj.userdistributed.sqlite.DBHelper;

public class UserCenter {
	
	protected static UserCenter center;
	private RemoteCall call;
	
	/**
	 * LruCache's default size counts entries, so this caps the cache at 4*1024*1024 users.
	 */
	int cacheSize = 4 * 1024 * 1024;
	private LruCache<String, User> memoryCache = new LruCache<String, User>(cacheSize);

	public static UserCenter instance() {
		if (center == null) {
			center = new UserCenter();
		}
		return center;
	}

	public interface RemoteCall {
		public User call(String arg);
	}
	
	public User remoteGet(String userName,Context c){
		// Yields null whenever no RemoteCall has been set.
		return call == null ? null : call.call(userName);
    }
	
	public void setRemoteCall(RemoteCall call){
		this.call = call;
    }
	
	public User getUser(String userName,Context mContext){
		User user = memoryCache.get(userName);
		if(user == null){
			DBHelper helper = DBHelper.getInstance(mContext);
			user = helper.queryUser(userName);
			if(user == null){
				user = remoteGet(userName, mContext);
				if(user != null){
					user.setUserName(userName);
					helper.updateUser(user);
					memoryCache.put(userName, user);
				}
			}
		}
		return user;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		memoryCache.evictAll();
	}
	
	
}
