/*
 * Holds one process-wide set of call settings behind a static instance. Init must run before
 * instance(), or that call throws IllegalStateException. Init replaces any existing instance with
 * a fresh one. DeInit resets the current instance to its defaults in place, so references obtained
 * earlier still point at the live object.
 */
package com.lorlator.mobile.media.utils;

public final class SdkConfig 
{
    private static SdkConfig sInstance = null;
    
    private int     mJBMaxDelay;
    private int     mJBMinDelay;
    /**
     * Starts false on each new instance and changes only through setYYCallRSEnable.
     */
    private boolean mYYCallRSEnable = false;
    // peer alive
    private boolean mPeerAliveEnabled = false;
    private int mPeerAliveThreshold;
    
    // speaker  
    private int mMaxVolumeLevel;
    
    private boolean mIsGroupCall = false;
    private boolean mIsMicTest = false;
    private boolean mIsUnBindTest = false;
    
    /**
     * Resets every setting except mYYCallRSEnable and mIsMicTest, which keep their last set values
     * and so survive DeInit.
     */
    private void setDefaultValues() {
        setJBMaxDelay(1000);
        setJBMinDelay(80);
        setPeerAliveEnabled(false);
        setPeerAliveThreshold(10);
        setMaxVolumeLevel(1);
        setIsGroupCall(false);
        
        enableUnBindTest(false);     
    }
    
    private SdkConfig() {
        setDefaultValues();
    }
    
    
    /**
     * Returns the same object until the next Init.
     */
    public static SdkConfig instance() {
        if (sInstance == null) {
            throw new IllegalStateException("SdkConfig not initialized yet!");
        }
        return sInstance;    
    }
    
    
    public static void Init() {
        sInstance = new SdkConfig();
        sInstance.setDefaultValues();
    }
    
    /**
     * Needs an instance from Init; before Init, sInstance is null and this call fails with a
     * NullPointerException.
     */
    public static void DeInit() {
        sInstance.setDefaultValues(); 
    }

    public int getJBMaxDelay() {
        return mJBMaxDelay;
    }

    /**
     * Stores any int with no range check, including a maximum below the minimum delay.
     */
    public void setJBMaxDelay(int max_delay) {
        mJBMaxDelay = max_delay;
    }    

    public int getJBMinDelay() {
        return mJBMinDelay;
    }

    public void setJBMinDelay(int min_delay) {
        mJBMinDelay = min_delay;
    }    
    
    public boolean isPeerAliveEnabled() {
        return mPeerAliveEnabled;
    }
    
    public void setYYCallRSEnable(boolean enable) {
        mYYCallRSEnable = enable;
    }
    
    public boolean isYYCallRSEnable() {
        return mYYCallRSEnable;
    }
    
    public void setPeerAliveEnabled(boolean peerAliveEnabled) {
        this.mPeerAliveEnabled = peerAliveEnabled;
    }
    
    public int getPeerAliveThreshold() {
        return mPeerAliveThreshold;
    }
    public void setPeerAliveThreshold(int peerAliveThreshold) {
        this.mPeerAliveThreshold = peerAliveThreshold;
    }
    
    public int getMaxVolumeLevel() {
        return mMaxVolumeLevel;
    }
    public void setMaxVolumeLevel(int maxVolumeLevel) {
        this.mMaxVolumeLevel = maxVolumeLevel;
    }
    
    public boolean isGroupCall() {
        return mIsGroupCall;
    }
    public void setIsGroupCall(boolean isGroupCall) {
        this.mIsGroupCall = isGroupCall;
    }
    
    public void enableMicTest(boolean enable){
        mIsMicTest = enable;
    }
    
    public boolean isMicTest(){
        return mIsMicTest;
    }
    
    

    public void enableUnBindTest(boolean enable) {
        mIsUnBindTest = enable;
    }
    
    public boolean isUnBindTest(){
        return mIsUnBindTest;
    }
 
}
