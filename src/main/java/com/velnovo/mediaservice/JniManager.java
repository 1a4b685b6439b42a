/*
 * Bridges Java to the native library loaded in the static block: the native methods run there.
 * Each on* method turns its arguments into an android.os.Message, coded with an EventHandler
 * constant, and posts it to the handler set through setHandler. Two server lists, one for type 0
 * and one for every other type, are filled by clearMSInfo and addMSInfo and attached by reference
 * to channel messages. getInstance keeps one shared object, and the handler is static, so every
 * instance posts to the same one.
 */
package com.velnovo.mediaservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlator.mobile.mediasdk.IPInfo;

import java.util.ArrayList;
import java.util.List;

public class JniManager {
    private static final boolean DEBUG = true;
    private static final String TAG = "JniBridge";

    // Name of the library file for the JNI.
    static {
    	// A load failure is only logged, so the class still initializes, and the error shows up as
    	// an UnsatisfiedLinkError when a native method is first called.
    	try {
    		System.loadLibrary("yysimClient");
    	} catch (UnsatisfiedLinkError e) {
    		Log.e(TAG, "yysimClient error " + e.getMessage());
    	} catch(Exception e) {
    		Log.e(TAG, "yysimClient error " + e.getMessage());
    	} 
    }
    private static JniManager   mInstance = null;
    /**
     * Shared by all instances. It must be set before any on* method runs, because each one posts
     * through it directly.
     */
    private static Handler mHandler = null;		
    
    public static void setHandler(Handler h) {
    	mHandler = h;
    }
    
    public static JniManager getInstance() {
    	// Creates the instance on the first call and returns that same object afterwards.
    	if(mInstance == null) {
    		mInstance = new JniManager();
    	}
    	return (mInstance);
    }
    

    /**
     * Public, so a new JniManager() made outside getInstance also runs nativeConstructor and gets
     * its own server lists.
     */
    public JniManager() {
    	nativeConstructor();
    }
    
    public void onIMProxyConnected() {
    	if(DEBUG) Log.v(TAG, "onIMProxyConnected");
    	Message msg = mHandler.obtainMessage(EventHandler.IM_CONNECTED , 0, 0, null);	
		mHandler.sendMessage(msg);
    }
    
    
    public boolean onRequestChannal(int type, int mid, int uid, int sid, byte[] key, int timestamp) {
    	if(DEBUG) Log.v(TAG, "Enter onRequestChannal");
    	ArrayList<IPInfo> ms;
    	// Type 0 selects msServerList, and any other value, for example 1 or 2, selects
    	// vsServerList.
    	if(type == 0) {
    		ms = msServerList;
    	} else {
    		ms = vsServerList;
    	}
    	
    	for (int i = 0; i < ms.size(); i++) {
			if(DEBUG) Log.v(TAG, ms.get(i).getLog());
		}
    	// The message keeps the list object itself, so it shows whatever addMSInfo added for this
    	// type before the call, as well as any later clear.
    	ChannelMessage msgObj = new ChannelMessage(mid, uid, sid, key, timestamp, type, ms);
    	if(DEBUG) Log.v(TAG, msgObj.toString());
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_REQUESTED, msgObj);
    	mHandler.sendMessage(msg);
    	return true;
    }
    
    public void onRequestChannalFail(int type) {
    	if(DEBUG) Log.v(TAG, "Enter onRequestChannalFail");
    	// The failed type travels in arg1, with no object attached.
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_REQUEST_FAILED , type, 0, null);
    	mHandler.sendMessage(msg);
    }

    public boolean onJoinChannal(int type, int mid, int uid, int sid, byte[] key, int timestamp) {
    	if(DEBUG) Log.v(TAG, "Enter onJoinChannal");
    	ArrayList<IPInfo> ms;
    	if(type == 0) {
    		ms = msServerList;
    	} else {
    		ms = vsServerList;
    	}
    	
    	for (int i = 0; i < ms.size(); i++) {
			if(DEBUG) Log.v(TAG, ms.get(i).getLog());
		}
    	ChannelMessage msgObj = new ChannelMessage(mid, uid, sid, key, timestamp, type, ms);
    	if(DEBUG) Log.v(TAG, msgObj.toString());
    	// Packaged the same way as onRequestChannal; only the what code differs, so receivers tell
    	// a join from a request by CHANNEL_JOINED.
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_JOINED, msgObj);
    	mHandler.sendMessage(msg);
    	return true;
    }

    public void onJoinChannalFail(int type) {
    	if(DEBUG) Log.v(TAG, "Enter onJoinChannalFail");
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_JOIN_FAILED , type, 0, null);
    	mHandler.sendMessage(msg);
    }
    
    public void onDropChannal(int type, int mid) {
    	if(DEBUG) Log.v(TAG, "Enter onDropChannal");
    	
    	// Only mid and type carry meaning here: the ids, cookie and timestamp are zero, and the
    	// server list is null, which toString skips.
    	ChannelMessage msgObj = new ChannelMessage(mid, 0, 0, null, 0, type, null);
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_DROP, msgObj);
    	mHandler.sendMessage(msg);
    }

    public void onLeaveChannal(int type, int mid) {
    	if(DEBUG) Log.v(TAG, "Enter onLeaveChannal");
    	
    	ChannelMessage msgObj = new ChannelMessage(mid, 0, 0, null, 0, type, null);
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_LEAVE, msgObj);
    	mHandler.sendMessage(msg);
    }
    
    
    public void onRegetChannalRes(int mid, int uid, int sid) {
    	if(DEBUG) Log.v(TAG, "Enter onRegetChannalRes mid:" + mid + " uid:" + uid + " sid:" + sid);
    	
    	ArrayList<ChannelMessage> data = new ArrayList<ChannelMessage>();
    	// Both lists are reported at once as a two-item list in obj, type 0 first and then type 1,
    	// with no cookie or timestamp.
    	data.add(new ChannelMessage(mid, uid, sid, null, 0, 0, msServerList));
    	data.add(new ChannelMessage(mid, uid, sid, null, 0, 1, vsServerList));
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_GET, data);
    	mHandler.sendMessage(msg);
    }

    public void onResetChannal(int mid, int uid, int sid) {
    	if(DEBUG) Log.v(TAG, "Enter onResetChannal mid:" + mid + " uid:" + uid + " sid:" + sid);
    	
    	ArrayList<ChannelMessage> data = new ArrayList<ChannelMessage>();
    	data.add(new ChannelMessage(mid, uid, sid, null, 0, 0, msServerList));
    	data.add(new ChannelMessage(mid, uid, sid, null, 0, 1, vsServerList));
    	// Builds the same pair as onRegetChannalRes but posts it under CHANNEL_SET.
    	Message msg = mHandler.obtainMessage(EventHandler.CHANNEL_SET, 0, 0, data);
    	mHandler.sendMessage(msg);
    }
    public void onUserLoginRes(int uid, int loginStatus) {
    	if(DEBUG) Log.v(TAG, "Enter onUserLoginRes uid:" + uid + " loginStatus:" + loginStatus);
    	// uid goes in arg1 and loginStatus in arg2, the same layout onUserStatQueryRes uses for
    	// IM_USER_STATE.
    	Message msg = mHandler.obtainMessage(EventHandler.REGISTERED_IM, uid, loginStatus, null);
    	mHandler.sendMessage(msg);
    }
    
    
    public void onKillUser(int uid) {
    	if(DEBUG) Log.v(TAG, "Enter onKillUser uid:" + uid);
    	// The removed uid travels in arg1.
    	Message msg = mHandler.obtainMessage(EventHandler.KILL_USER, uid, 0, null);
    	mHandler.sendMessage(msg);
    }
    
    public void onUserStatQueryRes(int uid, int loginStatus) {
    	if(DEBUG) Log.v(TAG, "Enter onUserStatQueryRes uid:" + uid + " loginStatus:" + loginStatus);
    	Message msg = mHandler.obtainMessage(EventHandler.IM_USER_STATE, uid, loginStatus, null);
    	mHandler.sendMessage(msg);
    }
    
    
    public void onStartIMCall(int type, int from, int to, int sid) {
    	if(DEBUG) Log.v(TAG, "Enter onStartIMCall from:" + from + " to:" + to + " sid:" + sid);
    	
    	// Fields are set one by one, since IMCall's fields are package-private and it has no
    	// constructor that takes them.
    	IMCall call = new IMCall();
    	call.type = type;
    	call.from = from;
    	call.to = to;
    	call.sid = sid;
    	
    	Message msg = mHandler.obtainMessage(EventHandler.HAVE_CALL, call);
    	mHandler.sendMessage(msg);
    }
    
    

	/**
	 * Server lists for type 0 and for every other type; they are handed to ChannelMessage objects
	 * by reference, not copied.
	 */
	ArrayList<IPInfo> msServerList = new ArrayList<IPInfo>();
	ArrayList<IPInfo> vsServerList = new ArrayList<IPInfo>();
	
	public void clearMSInfo(int type) {
		if(DEBUG) Log.v(TAG, "Enter clearMSInfo type:" + type);
		// Follows the same type rule as addMSInfo: 0 clears msServerList, and anything else clears
		// vsServerList.
		if(type == 0) {
			msServerList.clear();
		} else {
			vsServerList.clear();
		}
		
	}
	
	public void addMSInfo(int type, int ip, int[] inTcpports, int[] inUdpports) {
		if(DEBUG) Log.v(TAG, "Enter addMSInfo type:" + type + " ip:" + ip
				+ " tcpsize:" + (inTcpports == null ? 0 : inTcpports.length)
				+ " udpsize:" + (inUdpports == null ? 0 : inUdpports.length));
		IPInfo info = new IPInfo();
		List<Integer> tcpPorts = new ArrayList<Integer>();
		List<Integer> udpPorts = new ArrayList<Integer>();
		// Null port arrays give empty lists, so a server with no TCP or UDP ports is still added.
		if(inTcpports != null) {
			for(int i=0; i<inTcpports.length; i++) {
				tcpPorts.add(inTcpports[i]);
			}
		}
		
		if(inUdpports != null) {
			for(int i=0; i<inUdpports.length; i++) {
				udpPorts.add(inUdpports[i]);
			}
		}
		
		info.setIP(ip);
		info.setTcpPorts(tcpPorts);
		info.setUdpPorts(udpPorts);
		// Appends without checking for duplicates, so adding the same ip twice lists it twice;
		// call clearMSInfo first to replace a list.
		if(type == 0) {
			msServerList.add(info);
		} else {
			vsServerList.add(info);
		}
	}
    
    

    /*
     * Native constructor.
     */
    public native void nativeConstructor();

    /*
     * Native destructor, called explicitly from the Java side.
     */
    public native void nativeFinalize();

    /**
     * 设置IM代理服务器地址和端口号
     * @param serv_addr 代理服务器地址
     * @param port 代理服务器端口号
     */
    public native void nativeSetIMProxyAddr(int serv_addr, short port);
    /**
     * 发起通话请求
     * @param from 发起方id
     * @param to 被叫方id
     */
    public native void nativeStartCall(int from, int to);
    /**
     * 发起IMcall请求
     * @param type 呼叫类型
     * @param from 发起方id
     * @param to 被叫方id
     * @param sid 群id
     */
    public native void nativeStartIMCall(int type, int from, int to, int sid);
    
    /**
     * Implemented in the library loaded by the static block, like the other native methods.
     */
    public native void nativeDropCall(int type, int mid, int uid, int sid);

    public native void nativeResetNetworkEnv();

    public native void nativeStartSetupNetworkEnv();

	public native void nativeJoinCall(int type, int mid, int uid, int sid);
	public native void nativeLeaveCall(int type, int mid, int uid, int sid);
	public native void nativeRegetChannel(int type, int mid, int uid, int sid);
    /**
     * 注册IM服务
     * @param uid 当前在线用户id
     */
    public native void nativeRegisterIM(int uid);
    /**
     * 注销IM服务
     * @param uid 当前IM在线用户id 
     */
    public native void nativeUnRegisterIM(int uid);
    /**
     * 查询用户在线state
     * @param uid 查询用户id
     */
    public native void nativeQueryIMStat(int uid);
    
}
