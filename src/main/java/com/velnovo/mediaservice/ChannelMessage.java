/*
 * Serializable holder for one channel event, built by JniManager and sent as a Message object;
 * toString renders it for logs.
 */
package com.velnovo.mediaservice;

import com.lorlator.mobile.mediasdk.IPInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class ChannelMessage implements Serializable {
	
	public int mMid;
	public int mUid;
	public int mSid;
	public byte[] mCookie;
	public int mTimestamp;
	public int mType;
	public ArrayList<IPInfo> mServerList; 
	
	public ChannelMessage(int mid, int uid, int sid, byte[] key, int timestamp, int type, ArrayList<IPInfo> ms) {
		mMid = mid;
		mUid = uid;
		mSid = sid;
		mCookie = key;
		mTimestamp = timestamp;			
		mType = type;
		// Stores the list reference itself. JniManager passes its live server lists, so later
		// clearMSInfo or addMSInfo calls change what this message holds.
		mServerList = ms;
	}
	
	public String toString() {
		String business_msg = "";
		business_msg += "mMid = " + mMid + "\n";
		// The mask reads the int as unsigned, so a uid of -1 prints as 4294967295, while mMid is
		// printed signed.
		business_msg += "mUid = " + (0xffffffffL & mUid) + "\n";
		business_msg += "mSid = " + (0xffffffffL & mSid) + "\n";
		business_msg += "mTimestamp = " + (0xffffffffL & mTimestamp) + "\n";
		if(mCookie != null) {
			// Array toString shows the type and identity hash, not the cookie bytes.
			business_msg += "mCookie = " + mCookie.toString() + "\n";
		}
		
		if(mServerList != null) {
			business_msg += "mServers :\n";
			for (int i = 0; i < mServerList.size(); i++) {
				business_msg += mServerList.get(i).getLog();
			}
		}
		return business_msg;
	}
	
}
