/*
 * Wraps a bound Android media service and a native audio engine behind one call API for calls,
 * channels, karaoke playback and audio statistics. bind() first creates the SDK state: native
 * libraries, output directories, config singletons, an AudioDeviceManager, a MediaMessageHandler
 * and a YYMediaInterface. It then binds YYMediaService, and when the connection arrives the
 * service object is handed to the interface and the caller's OnMediaServiceBoundListener is
 * notified. Nearly every public call passes the checkService gate and forwards to the interface,
 * the device manager or the message handler, returning 0 or false when the gate fails. release()
 * tears the SDK down and unbinds.
 */
package com.lorlator.mobile.mediasdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.ModelAudioProfiles;
import com.lorlator.mobile.audio.LorlaTorData;
import com.lorlator.mobile.audio.LorlaTorVersion;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.LibraryLoader;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.util.SdkEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance owns one service binding and one set of SDK objects; the object fields below are
 * non-null only between createSdk and releaseSdk, and the service reference only while connected.
 */
public class YYMedia {
    // file output types
    public static final int OUTPUT_DEBUG = 0;
    public static final int OUTPUT_CONFIG = 1;
    private static final String TAG = "yy-media";
    
    /**
     * Static, so it is shared by every instance; when true, checkService throws instead of
     * returning false, so a call made before binding crashes at the caller.
     */
    private static boolean sIsDebug = false;

    // network state
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_UNKNOWN = 5;
    
    public static int netType = 0;
    
    // speaker type    
    public static final int EARPIECE = 0;   // phone
    public static final int LOUDSPEAKER = 1;    // speaker

    private Context mContext = null;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; it is one of the three
     * conditions checkService tests.
     */
    private YYMediaService mServiceImpl = null;
    private YYMediaInterface mMediaInterface = null;
    private AudioDeviceManager mADM = null;
    private MediaMessageHandler mMessageHandler = null;
    /**
     * Guards createSdk and releaseSdk so each runs at most once per create/release cycle; it is
     * also part of checkService.
     */
    private boolean mIsSdkCreated = false;
    /**
     * Kept even when the service is not ready, so a setIsCaller made before binding still affects
     * setCallAccepted later.
     */
    private boolean mIsCaller = false;
    /**
     * Written by enableVoipCall regardless of service state and read by setCallAccepted.
     */
    boolean mIsVoipCall = false;
    private AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);

    private String iplist = "";
    private boolean mIsBound = false;
    /**
     * Set only through bind and cleared by release; serviceBound does nothing beyond logging when
     * it is null.
     */
    private OnMediaServiceBoundListener mListener;
    private OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;
    
    // media event codes
    public static final int MEDIA_SERVER_CONNECTED = 901;
    public static final int MEDIA_SERVER_CONNECTED_TCP = 902;

    public static final int MEDIA_SERVER_CONNECTING = 903;
    public static final int MEDIA_SERVER_CONNECT_FAIL = 904;
    public static final int MEDIA_P2P_CONNECTED = 905;
    public static final int MEDIA_P2P_DISCONNECTED = 906;

    public static final int MEDIA_PEER_CONNECTED = 909;
    public static final int MEDIA_PEER_NOT_ALIVE = 910;
    public static final int MEDIA_PEER_BECOME_ALIVE = 911;
    public static final int MEDIA_RECORDER_DEVICE_ERROR = 912;
    public static final int MEDIA_FIRST_VOICE_RECEIVED = 913;
    
    public static final int MEDIA_AUDIO_RECORD_ALL_ZERO = 914;
    public static final int MEDIA_NO_VOICE_PLAYED = 915;
    public static final int MEDIA_VOICE_PLAYED = 916;
    public static final int MEDIA_VOICE_QUALITY_LOW = 917;
    public static final int MEDIA_VOICE_QUALITY_NORMAL = 918;
    public static final int MEDIA_AUDIO_RECORD_STARTED = 919;
    public static final int MEDIA_REGET_MS_LIST = 920;
    public static final int MEDIA_RESET_AUDIO_RECORD_ALL_ZERO = 921;

    // audio stat type
    public static final int AUDIO_STAT_RECORD_DATA = 0;
    public static final int AUDIO_STAT_SEND_TO_MS_BY_BYTES = 1;
    public static final int AUDIO_STAT_SEND_TO_MS_BY_PACKETS = 2;
    public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_BYTES = 3;
    public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_PACKETS = 4;
    public static final int AUDIO_STAT_LOSS_FROM_MS_BY_PACKETS = 5;
    public static final int AUDIO_STAT_LOSS_BETWEEN_RECORD_ENCODED = 6;
    public static final int AUDIO_STAT_RTT_MS_MAX = 7;
    public static final int AUDIO_STAT_RTT_MS_MIN = 8;
    public static final int AUDIO_STAT_RTT_MS_AVG = 9;
    public static final int AUDIO_STAT_JITTER_MAX = 10;
    public static final int AUDIO_STAT_JITTER_MIN = 11;
    public static final int AUDIO_STAT_JITTER_AVG = 12;
    
    public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_BYTES = 13;
    public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_PACKETS = 14;
    public static final int AUDIO_STAT_MS_IP = 15;

    // audio option op
    public static final int OP_ADD_SERVER_LIST = 301;
    public static final int OP_ADD_SERVER = 302;
    public static final int OP_REMOVE_SERVER = 303;
    public static final int OP_REMOVE_SERVER_LIST = 304;
    public static final int OP_RESET_SERVER_LIST = 305;

    /**
     * Device model name sets, filled once in the static initializer below; being public, static
     * and mutable, other code can read or add to them.
     */
    public static final HashSet<String> MODELS_VOICE_COMMUNICATION = new HashSet<String>();
    public static final HashSet<String> MODELS_AECM_ON_EARPHONE = new HashSet<String>();
    public static final HashSet<String> MODELS_STEREO_ONLY = new HashSet<String>();
    
    static {
        MODELS_VOICE_COMMUNICATION.add("MI-ONE Plus");
        MODELS_VOICE_COMMUNICATION.add("Galaxy Nexus");
        
        MODELS_AECM_ON_EARPHONE.add("MI 2");

        MODELS_STEREO_ONLY.add("MI 2");
        MODELS_STEREO_ONLY.add("MI-ONE Plus");
        MODELS_STEREO_ONLY.add("MI 1S");
        MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
        MODELS_STEREO_ONLY.add("Coolpad 5891");
    }
    
    /**
     * The same object is passed to bindService and unbindService, which is what lets the unbind
     * match the earlier bind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "[YYMedia]connected with yymedia service.");
            // The cast succeeds only when the service returns its own LocalBinder, which requires
            // the service to run in the same process.
            YYMediaService.LocalBinder binder = (YYMediaService.LocalBinder) service;
            mServiceImpl = binder.getService();
            mIsBound = true;

            // Runs after mServiceImpl and mIsBound are set, so the checkService call inside
            // onBoundSdk can pass.
            serviceBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "[YYMedia]disconnected with yymedia service.");
            // Clearing both fields makes every later checkService call fail until a new connection
            // arrives.
            mIsBound = false;
            mServiceImpl = null;
        }
    };

    // interface for the binder
    public interface OnMediaServiceBoundListener {
        /**
         * Called once per connection from serviceBound, after the interface has already received
         * the service.
         */
        public void onMediaServiceBound();
    };

    /**
     * speaker change listener
     */
    public interface OnSpeakerChangeListener {
        public void onSpeakerChange(int[] speakerList, int len);
    }

    /**
     * media connection listener
     */
    public interface OnMediaConnectionStatusListener {
        public void onMediaConnectionStatusChange(int startOrStop);
    }

    public interface onRingtoneCompletionListener { 
        public void onCompletion();
    }
    
    public interface onKaraokePlayerStatusListener {
        public void onStart(int status);
        public void onStop(int status);
    }
    
    public interface LocalSpeakChangeListener {
        public void onLocalSpeakChange(int speakerUid);
    }

    public interface LocalSpeakVolListener {
        public void onLocalSpeakVol(int vol);
    }
    
    public interface VoiceDetectListener {
        public void onVoiceDetect(int[] uidArray, int voiceState);
    }
    
    public interface CallerFeeUseoutListener {
        public void onCallerFeeUseout(int myuid, int remoteuid);
    }

    public interface OnPeriodNotifyVoiceResentListener {
        public void onPeriodNotifyVoiceResent(int resendTimes);
    }
    
    public static final int KARAOKE_STOP_REASON_INVALID_FILE_FORMAT = -1;
    public static final int KARAOKE_STOP_REASON_END_OF_FILE = 0;
    public static final int KARAOKE_STOP_REASON_STOP_WAS_CALLED = 1;
    
    // init the yymedia module
    public static void initModule(Context context) {
        LibraryLoader.load(context, "yycommonlib", YYMedia.class.getClassLoader());
        LibraryLoader.load(context, "audiosdk", YYMedia.class.getClassLoader());
        LibraryLoader.load(context, "newaudio", YYMedia.class.getClassLoader());
    }
    
    // construct with context
    public YYMedia(Context context) {
        // Stores the context only; nothing is created or bound until bind().
        mContext = context;
    }
    
    // get Context
    public Context context() {
	return mContext;
    }
    
    /**
     * Static, so it can be read before any instance exists or any binding is made.
     */
    public static String getVersion() {
        return LorlaTorVersion.getVersionName();
    }

    public static int getVersionCode() {
        return LorlaTorVersion.getVersionCode();
    }

    public static String getVersionTag() {
        return LorlaTorVersion.getVersionTag();
    }

    /**
     * Sets both the static throw-on-misuse flag and logging; setDebugMode, by contrast, changes
     * logging and the service but not this flag.
     */
    public static void enableDebug(boolean enable) {
        sIsDebug = enable;
        Log.enableDebug(enable);
    }
    
    // set proxy
    public void setProxy(boolean connecttcp, int proxyip, short port) {
        // Goes straight to the native layer instead of YYMediaInterface, yet is still gated by
        // checkService, so it must be called after binding.
        if (checkService())
            YYMediaJniProxy.yymedia_set_proxy_info(connecttcp, proxyip, port);
    }
    
    public void setProxyAuth(boolean useAuth, String usrname, String password) {
        // Credentials go to the native layer as given; nothing is stored on this object.
        if (checkService())
            YYMediaJniProxy.yymedia_set_proxy_auth_name(useAuth, usrname, password);
    }
    
    /**
     * Builds the SDK objects in dependency order: native libraries before any JNI call, output
     * directories before config init, and the message handler before the YYMediaInterface that
     * takes it.
     */
    private void createSdk() {
        // once only
        if (mIsSdkCreated) {
            Log.d(TAG, "sdk has been created...");
            return;
        }
        
        try {
            CPUFeatures.init(mContext);
            // A library load failure is only logged; setup carries on with the remaining steps.
            initModule(mContext);
        }
        catch (UnsatisfiedLinkError le) {
            Log.e(TAG, "### load library failed in YYMediaService!!!", le);
        }
        
        // configOutputDir is reassigned on every create, so a config directory set through
        // setFileOutputDir before bind is replaced here; set it after bind to keep it.
        SdkEnvironment.appFilesDir = mContext.getFilesDir().getPath();
        SdkEnvironment.configOutputDir = (SdkEnvironment.appFilesDir + File.separator);
        // debugFileOutputDirInit works first-wins: if setFileOutputDir(OUTPUT_DEBUG, ...) ran
        // before bind, its directory stays; otherwise the external storage root becomes the
        // default and later debug-dir requests are ignored.
        if (!SdkEnvironment.debugFileOutputDirInit) {
            SdkEnvironment.debugOutputDir = Environment.getExternalStorageDirectory() + File.separator;
            SdkEnvironment.debugFileOutputDirInit = true;
        }
        Log.i(TAG, "[YYMediaAPI]create instance @" + SystemClock.uptimeMillis());
        Log.i(TAG, "[YYMediaAPI]SDK Version:" + LorlaTorVersion.getVersionName());
        Log.i(TAG, "[YYMediaAPI]SDK Version Code:" + LorlaTorVersion.getVersionCode());
        Log.i(TAG, "[YYMediaAPI]SDK Version Tag:" + LorlaTorVersion.getVersionTag());

        // Passes the version code, name, tag, debug flag and a platform string to the native
        // layer.
        YYMediaJniProxy.yymedia_set_build_info(LorlaTorVersion.getVersionCode(), LorlaTorVersion.getVersionName(),
                LorlaTorVersion.getVersionTag(),LorlaTorVersion.DEBUG, "Android");

        // Must exist before YYMediaInterface, which receives it in its constructor.
        mMessageHandler = new MediaMessageHandler();
        
        SdkConfig.Init();

        // max audio volume level: system max music volume plus 5 extra levels
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // Example: with a music stream maximum of 15 the SDK maximum becomes 15 + 4 + 1 = 20.
        int maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 4 + 1;
        SdkConfig.instance().setMaxVolumeLevel(maxVolumeLevel);

        LorlaTorData.init(mContext);
        AudioParams.init(mContext);
        SdkEnvironment.CONFIG.init();
        
        mADM = new AudioDeviceManager(mContext);
        
        // Created after the handler, SdkConfig, audio data, audio params and the device manager
        // have all been set up above.
        mMediaInterface = new YYMediaInterface(mMessageHandler);
        mMediaInterface.onCreate();

        // Set only after every step has finished, so checkService keeps failing while creation is
        // in progress.
        mIsSdkCreated = true;
        
        Log.d(TAG, "[YYMedia] Sdk Created.");
    }
    
    /**
     * Undoes createSdk; afterwards checkService fails because mIsSdkCreated is false, even while
     * the binding is still live.
     */
    private void releaseSdk() {
        if (!mIsSdkCreated) {
            Log.d(TAG, "has no sdk to release...");
            return;
        }
        
        // The handler is shut down before the interface is destroyed.
        mMessageHandler.shutdown();
        mMessageHandler = null;
        
        SdkConfig.DeInit();
        
        mMediaInterface.onDestroy();
        mMediaInterface = null;

        mADM.onDestroy();
        mADM = null;

        LorlaTorData.release();

        // Turns off debug logging but leaves sIsDebug as it was, so checkService may still throw
        // after release.
        Log.enableDebug(false);
        mIsSdkCreated = false;

        Log.d(TAG, "[YYMedia] Sdk Released.");
    }

    /**
     * Hands the connected service to YYMediaInterface; it is reached only from serviceBound, and
     * only when a listener was given to bind.
     */
    private void onBoundSdk() {
        if (checkService()) {
            mMediaInterface.onServiceBound(mServiceImpl);
            Log.d(TAG, "[YYMedia] onBoundSdk.");
        }
    }

    /**
     * The field is updated first so the role is remembered even when the service is not ready; the
     * interface and device manager are told only when it is.
     */
    public void setIsCaller(boolean isCaller) {
        Log.d(TAG, "[YYMediaAPI]:setIsCaller = " + isCaller);
        mIsCaller = isCaller;
        
        if (checkService()) {
            mMediaInterface.setIsCaller(isCaller);
            mADM.setIsCaller(isCaller);
        }
    }

    /**
     * Unlike setIsCaller this keeps no local copy; setCallAccepted reads the group flag from
     * SdkConfig instead.
     */
    public void setIsGroupCall(boolean isGroupCall) {
        Log.d(TAG, "[YYMediaAPI]:setIsGroupCall = " + isGroupCall);
        
        if (checkService()) {
            mMediaInterface.setIsGroupCall(isGroupCall);
            mADM.setIsGroupCall(isGroupCall);
        }
    }


    /**
     * bind to yymedia service.
     * 
     * @param listener
     *            callback function when service is bound.
     * 
     */
    public void bind(OnMediaServiceBoundListener listener) {
        // createSdk must run before doBindService because onServiceConnected leads to onBoundSdk,
        // which needs mMediaInterface; a second bind reuses the existing SDK but issues another
        // bindService.
        mListener = listener;
        
        createSdk();
        doBindService();
    }
    
    /**
     * process onMediaServiceBoundListener callback.
     * 
     */
    private void serviceBound() {
        // With no listener the service connects but is never handed to YYMediaInterface.
        if (mListener != null) {
            onBoundSdk();
            mListener.onMediaServiceBound();

            Log.d(TAG, "MediaSDK service connected");
        }
        else {
            Log.d(TAG, "MediaSDK service connected but no listener to handle it");
        }
    }
    
    /**
     * Same three conditions as checkService but with no log and no exception, so it can probe
     * readiness even in debug mode.
     */
    public boolean IsServiceOK() {
        if (!mIsBound || mServiceImpl == null || !mIsSdkCreated) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * All three must hold: bound, service object present, SDK created. On failure it logs and
     * returns false, or throws IllegalStateException after enableDebug(true), so in debug mode the
     * getters never reach their 0 or false fallbacks.
     */
    private boolean checkService() {
    	if (!mIsBound || mServiceImpl == null || !mIsSdkCreated) {
    	    Log.e(TAG, "[yymedia-svc]service haven't been bound!");
    	    if (sIsDebug) {
    	        throw new IllegalStateException("YYMediaService haven't been bound!");
    	    }
    	    return false;
        }
    	return true;
    }
    
    public void prepare(int uid, int sid, int subSid, byte[] cookie, int timestamp, int cookiekeyver) {
        Log.d(TAG, "[YYMediaAPI]prepare:" + uid + "," + sid);
        if (checkService()) {
            // The network type is read from the context at call time and narrowed to a byte for
            // the interface.
            mMediaInterface.prepare(uid, sid, subSid, cookie, timestamp, cookiekeyver, (byte)Utils.getMyNetworkType(mContext));
            Log.e("yy-audio", "[yyservice]set login info");
        }
    }

    public void connect() {
        Log.d(TAG, "[YYMediaAPI]connect");
        if (checkService()) {
            mMediaInterface.connect();
        }
    }

    public void networkOP(int op, List<IPInfo> servinfo) {
        // servinfo must not be null, because its size is read for the log before the service
        // check.
        Log.d(TAG, "[YYMediaAPI]networkOP:" + op + ",msList:" + servinfo.size());
        if (checkService()) {
            mMediaInterface.networkOP(op, servinfo);
        }
    }

    public void disconnect() {
        Log.d(TAG, "[YYMediaAPI]disconnect");
        if (checkService()) {
            mMediaInterface.disconnect();
        }
    }

    public void joinChannel(int sid, int ssid, int timestamp, List<IPInfo> servinfo) {
        Log.d(TAG, "[YYMediaAPI] joinChannel");
        if (checkService()) {
            mMediaInterface.joinChannel(sid, ssid, timestamp, servinfo);
        }
    }

    public void leaveChannel() {
        Log.d(TAG, "[YYMediaAPI] leaveChannel");
        if (checkService()) {
            mMediaInterface.leaveChannel();
        }
    }
    
    public void startMedia() {
        Log.d(TAG, "[YYMediaAPI]startMedia");
        if (checkService()) {
            // The local network type and local IP are refreshed just before starting;
            // remoteNetType keeps whatever updatePeersNetworkType last stored.
            SdkEnvironment.localNetType = Utils.getMyNetworkType(mContext);
            mMediaInterface.updatePeersNetworkType(SdkEnvironment.localNetType, SdkEnvironment.remoteNetType);
            mMediaInterface.updateLocalIp(NetworkUtil.refreshAndGetLocalIp());
            mMediaInterface.startMedia();
        }
    }

    public void stopMedia() {
        Log.d(TAG, "[YYMediaAPI]stopMedia");
        if (checkService()) {
            // Karaoke is stopped before media; then the cached IP and the shared SdkEnvironment
            // state are cleared, so the next startMedia reads them afresh.
            mMediaInterface.stopKaraoke();
            mMediaInterface.stopMedia();
            
            NetworkUtil.clearCachedLocalIp();
            SdkEnvironment.reset();
        }
    }
    

    public void startServiceForeground(int id, Notification notifycation) {
        Log.d(TAG, "[YYMediaAPI]startServiceForeground");
        if (checkService()) {
            // Delegates straight to the service object rather than to the interface.
            mServiceImpl.startServiceForeground(id, notifycation);
        }        
    }

    public void stopServiceForeground() {
        Log.d(TAG, "[YYMediaAPI]stopServiceForeground");
        if (checkService()) {
            mServiceImpl.stopServiceForeground();
        }        
    }


    public int getVoiceBrokenTime() {
        // Returns 0 when the service is not ready, which cannot be told apart from a real zero.
        return checkService() ? mMediaInterface.getVoiceBrokenTime() : 0;
    }

    public int getVoiceBrokenCount() {
        return checkService() ? mMediaInterface.getVoiceBrokenCount() : 0;
    }

    public void startRecord() {
        Log.d(TAG, "[YYMediaAPI]startRecord");
        if (checkService()) {
            mMediaInterface.startRecord();
        }
    }

    public void stopRecord() {
        Log.d(TAG, "[YYMediaAPI]stopRecord");
        if (checkService()) {
            mMediaInterface.stopRecord();
        }
    }
    
    public void startKaraoke(String karaokeFilePath) {
        Log.d(TAG, "[YYMediaAPI]startKaraoke");
        if (checkService()) {
            mMediaInterface.startKaraoke(karaokeFilePath);
        }
    }
    
    public void stopKaraoke() {
        Log.d(TAG, "[YYMediaAPI]stopKaraoke");
        if (checkService()) {
            mMediaInterface.stopKaraoke();
        }
    }
    
    public void pauseKaraoke() {
        Log.d(TAG, "[YYMediaAPI]pauseKaraoke");
        if (checkService()) {
            mMediaInterface.pauseKaraoke();
        }
    }
    
    public void resumeKaraoke() {
        Log.d(TAG, "[YYMediaAPI]resumeKaraoke");
        if (checkService()) {
            mMediaInterface.resumeKaraoke();
        }
    }
    
    public int getKaraokeFileDuration() { 
        Log.d(TAG, "[YYMediaAPI]getKaraokeFileDuration");
        return checkService() ? mMediaInterface.getKaraokeFileDuration() : 0;
    }

    public int getKaraokeCurrentPlayPosition() {
        Log.d(TAG, "[YYMediaAPI]getKaraokeCurrentPlayPosition");
        return checkService() ? mMediaInterface.getKaraokeCurrentPlayPosition() : 0;
    }
    
    public int setKaraokeCurrentPlayPosition(int ms) {
        Log.d(TAG, "[YYMediaAPI]setKaraokeCurrentPlayPosition: " + ms);
        // Returns the interface's result, or 0 when not ready, so a 0 result is ambiguous.
        return checkService() ? mMediaInterface.setKaraokeCurrentPlayPosition(ms) : 0;
    }

    public void setKaraokeVolume(int volume) {
        Log.d(TAG, "[YYMediaAPI]setKaraokeVolume");
        if (checkService()) {
            mMediaInterface.setKaraokeVolume(volume);
        }
    }

    public int getKaraokeVolume() {
        Log.d(TAG, "[YYMediaAPI]getKaraokeVolume");
        return checkService() ? mMediaInterface.getKaraokeVolume() : 0;
    }

    public void setMicVolume(int volume) {
        Log.d(TAG, "[YYMediaAPI]setMicVolume");
        if (checkService()) {
            mMediaInterface.setMicVolume(volume);
        }
    }

    public int getMicVolume() {
        Log.d(TAG, "[YYMediaAPI]getMicVolume");
        return checkService() ? mMediaInterface.getMicVolume() : 0;
    }

    public int getMicMinVolume() {
        Log.d(TAG, "[YYMediaAPI]getMicMinVolume");
        return checkService() ? mMediaInterface.getMicMinVolume() : 0;
    }

    public int getMicMaxVolume() {
        Log.d(TAG, "[YYMediaAPI]getMicMaxVolume");
        return checkService() ? mMediaInterface.getMicMaxVolume() : 0;
    }

    public int getKaraokeMinVolume() {
        Log.d(TAG, "[YYMediaAPI]getKaraokeMinVolume");
        return checkService() ? mMediaInterface.getKaraokeMinVolume() : 0;
    }

    public int getKaraokeMaxVolume() {
        Log.d(TAG, "[YYMediaAPI]getKaraokeMaxVolume");
        return checkService() ? mMediaInterface.getKaraokeMaxVolume() : 0;
    }
    
    public void setKaraokePlayerStatusListener(onKaraokePlayerStatusListener listener) {
        Log.d(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
        if (checkService()) {
            // The listener is stored on the message handler, which releaseSdk discards, so it must
            // be set again after each new bind.
            mMessageHandler.setKaraokePlayerStatusListener(listener);
        }
    }
    
    public void setKaraokeHost(boolean isHost) {
        if (checkService()) {
            // Karaoke role flags live only in the device manager; isKaraokeHost and
            // isKaraokeAudience read them back from there.
            mADM.setIsKaraokeHost(isHost);
        }
    }

    public void setKaraokeAudience(boolean isAudience) {
        if (checkService()) {
            mADM.setIsKaraokeAudience(isAudience);
        }
    }

    public boolean isKaraokeHost() {
        return checkService() ? mADM.isKaraokeHost() : false;
    }

    public boolean isKaraokeAudience() {
        return checkService() ? mADM.isKaraokeAudience() : false;
    }
    
    public void addKaraokeSoundEffect(String filePath) { 
        Log.d(TAG, "[YYMediaAPI]addKaraokeSoundEffect: " + filePath);
        if (checkService()) {
            mMediaInterface.addKaraokeSoundEffect(filePath);
        }
    }

    public void playSoundEffectEffect(String filePath) {
        Log.d(TAG, "[YYMediaAPI]playSoundEffectEffect: " + filePath);
        if (checkService()) {
            // Forwards to the interface's playSoundEffectFile.
            mMediaInterface.playSoundEffectFile(filePath);
        }
    }
    
    public void stopStatistics() {
        Log.d(TAG, "[YYMediaAPI]stopStatistics");
        if (checkService()) {
            mMediaInterface.stopStatistics();
        }        
    }

    public void muteMe(boolean mute) {
        Log.d(TAG, "[YYMediaAPI]mute me:" + mute);
        if (checkService()) {
            // Both the interface and the device manager are told, keeping the two in step.
            mMediaInterface.muteMe(mute);
            mADM.muteMe(mute);
        }
    }

    
    public void setCallAccepted(boolean isCallAccepted) {
        Log.d(TAG, "[YYMediaAPI]set call accepted:" + isCallAccepted);
        if (checkService()) {
            mMediaInterface.setCallAccepted(isCallAccepted); 
            mADM.setCallAccepted(isCallAccepted);
            boolean isGroupCall = SdkConfig.instance().isGroupCall();
            // Example: a caller (setIsCaller(true)) in a one-to-one, non-VoIP call who passes true
            // also sends callee-answered; a group call, a VoIP call, a callee or a false argument
            // only updates the two components.
            if (isCallAccepted && mIsCaller && !isGroupCall && !mIsVoipCall) {
                Log.d(TAG, "[YYMediaApi] sendCalleeAnswered");
                mMediaInterface.sendCalleeAnswered();
            }
        }
    }
    
    // pause remote media from  server
    public void pauseMediaFromServer() {
        Log.d(TAG, "[YYMediaAPI]pause media from  server.");
        if (checkService()) {
	    	// Sends uid 0 with allmode 1 and empty per-user arrays, so no individual users are
	    	// listed.
	    	final int uid = 0, allmode = 1;
	    	final int[] uIds = new int[0];
	    	final int[] umodes = new int[0];
	    	mMediaInterface.pauseMediaFromServer(uid, allmode, uIds, umodes);
        }
    }
    
    // resume remote media from server 
    public void resumeMediaFromServer() {
        Log.d(TAG, "[YYMediaAPI]resume media from server.");
        if (checkService()) {
	        final int uid = 0, allmode = 1;
	    	final int[] uIds = new int[0];
	    	final int[] umodes = new int[0];
	    	mMediaInterface.resumeMediaFromServer(uid, allmode, uIds, umodes);
        }
    }

    public void mutePlayer(boolean mute) {
        Log.d(TAG, "[YYMediaAPI]mute player:" + mute);
        if (checkService()) {
            // Only the interface is told; unlike muteMe, the device manager is left alone.
            mMediaInterface.mutePlayer(mute);
        }
    }

    // tell server to stop sending voice to me.
    public void pauseMedia() {
        Log.d(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
        if (checkService()) {
            mMediaInterface.pauseMedia();
        } 
    }
    
    // tell server to start sending voice to me.
    public void resumeMedia() {
        Log.d(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
        if (checkService()) {
            mMediaInterface.resumeMedia();
        }
    }
    
    public void enableAGC(boolean enable, int nVol) {
        Log.d(TAG, "[YYMediaAPI]enableAGC:" + enable + ",val=" + nVol);
        if (checkService()) {
            mMediaInterface.enableAGC(enable, nVol);
        }
    }

    public void enableReverb(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enableReverb:" + enable);
        if (checkService()) {
            mMediaInterface.enableReverb(enable);
        }
    }
    
    public void setVolLevel(int nVol) {
        Log.d(TAG, "[YYMediaAPI]setVolLevel:" + nVol);
        if (checkService()) {
            mMediaInterface.setVolLevel(nVol);
        }
    }
    
    public void changeSystemVol(int nVol) {
        if (checkService()) {
            // The interface is updated before the device manager's play stream volume.
            mMediaInterface.changeSystemVol(nVol);
            mADM.setPlayStreamVolume(nVol);
        }
    }
    
    // true: increase volume, false: decrease volume.
    public int adjustSystemVol(boolean isUp, boolean extra) {
        int volPercent = 0;
        if (checkService()) {
            // The device manager moves the stream volume first; the returned percentage is
            // whatever the interface reports afterwards, or 0 when not ready.
            mADM.adjustPlayStreamVolume(isUp, extra);
            volPercent = mMediaInterface.adjustSystemVol(isUp, extra);
        }
        return volPercent;
    }
    
    public int getExtraVolPercentage() {
        return checkService() ? mMediaInterface.getExtraVolPercentage() : 0;
    }
    
    public int getSysVolPercentage() {
        return checkService() ? mMediaInterface.getSysVolPercentage() : 0;
    }
    
    public int getAudioStatByType(int type) {
        // type is one of the AUDIO_STAT_ values above; 0 comes back when the service is not ready.
        return checkService() ? mMediaInterface.getAudioStatByType(type) : 0;
    }
    
    public void setBluetoothManagementEnabled(boolean enabled) {
        if (checkService()) {
            mADM.enableBluetoothManagement(enabled);
        }
    }
    
    public boolean isBluetoothManagementEnabled() {
        return checkService() ? mADM.isBluetoothEnabled() : false;
    }

    public void notifyBluetoothScoOn(boolean on) {
        if (checkService()) {
            mADM.notifyBluetoothScoOn(on);
        }
    }
    
    // enable internal mic+internal speaker or blutooth mic+blutooth speaker
    public void prepareBluetoothSpeaker(boolean enable) {
        if (checkService()) {
            mADM.setDefaultToBluetooth(enable);
        }
    }
    
    public boolean isBluetoothHeadsetConnected() {
        return checkService() ? mADM.isBluetoothHeadsetConnected() : false;
    }
    
    public void changeSpeakerType() {
        if (checkService()) {
            // The interface switches first, then the device manager.
            mMediaInterface.changeSpeakerType();
            mADM.changeSpeakerType();
        }
    }
    
    /// set jb initial delay and capacity (ms)
    public void setBufferSize(int min, int max) {
        Log.d(TAG, "[YYMediaAPI]setBufferSize:" + min + "/" + max);
        if (checkService()) {
            mMediaInterface.setBufferSize(min, max);
        }
    }
    
    public void setStereoPlayer(boolean enable) {
    	Log.d(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + enable);
        if (checkService()) {
            mMediaInterface.setStereoPlayer(enable);
        }
    }
    
    /// set jb max delay (ms)
    public void setJBMaxDelay(int ms) {
        Log.d(TAG, "[YYMediaAPI]setJBMaxDelay=" + ms);
        if (checkService()) {
            mMediaInterface.setJBMaxDelay(ms);
        } 
    }
    
    /// set jb min delay (ms)
    public void setJBMinDelay(int ms) {
        Log.d(TAG, "[YYMediaAPI]setJBMinDelay=" + ms);
        if (checkService()) {
            mMediaInterface.setJBMinDelay(ms);
        }        
    }
    
    public void setPlayerMaxCount(int n) {
        Log.d(TAG, "[YYMediaAPI]setPlayerMaxCount=" + n);
        if (checkService()) {
            mMediaInterface.setPlayerMaxCount(n);
        }        
    }
    
    // unbind and release yy media service
    public void release() {
        Log.i(TAG, "[YYMediaAPI]release yymedia service.");
        
        // mListener is cleared first, so a connection callback arriving after release does not
        // reach the caller; the SDK is released before unbinding.
        mListener = null;
        
    	releaseSdk();
        doUnBindService();
    }


    // get RTT value.
    public int getRTT() {
        return checkService() ? mMediaInterface.getRTT() : 0;
    }
    
    public int getRTTMS() {
        return checkService() ? mMediaInterface.getRTTMS() : 0;
    }
    
    public int getRTTRS() {
        return checkService() ? mMediaInterface.getRTTRS() : 0;
    }
    
    // get audio play statistic info, like flow...
    public void getAudioPlayStat(final int[] params) {
        if (checkService()) {
            // When the service is not ready the array is left untouched, so callers should
            // pre-fill it.
            mMediaInterface.getAudioPlayStat(params);
        }
    }

    // get audio send statistic info, like flow...
    public void getAudioSendStat(final int[] params) {
        if (checkService()) {
            mMediaInterface.getAudioSendStat(params);
        }
    }

    public String getIPList() {
        return iplist;
    }

    // get missing rate
    public int getMissingRate() {
        Log.d(TAG, "[YYMediaAPI]getMissingRate");
        return checkService() ? mMediaInterface.getMissingRate() : 0;
    }

    public int getBytesRead() {
        return checkService() ? mMediaInterface.getBytesRead() : 0;
    }

    public int getBytesWrite() {
        return checkService() ? mMediaInterface.getBytesWrite() : 0;
    }
    
    public int getBytesReadPerSecond() {
        return checkService() ? mMediaInterface.getBytesReadPerSecond() : 0;
    }

    public int getBytesWritePerSecond() {
        return checkService() ? mMediaInterface.getBytesWritePerSecond() : 0;
    }

    public long getTotalBytesRead() {
        return checkService() ? mMediaInterface.getTotalBytesRead() : 0;
    }

    public long getTotalBytesWrite() {
        return checkService() ? mMediaInterface.getTotalBytesWrite() : 0;
    }
    
    // set encoder type
    public void setNewEncoderType(int EncodeType) {
        if (checkService()) {
            mMediaInterface.setNewEncoderType(EncodeType);
        }
    }
    
    public void setSoundTouchEffect(boolean enable, float val) {
        Log.d(TAG, "[YYMediaAPI]setSoundTouchEffect:" + enable + ",val=" + val);
    }
    
    public boolean setConnectionNumber(int n) {
        Log.d(TAG, "[YYMediaAPI]setConnectionNumber:" + n);
        // Accepts 0, 1 or 2. Example: n = 3 returns false before checkService runs, so nothing is
        // thrown even in debug mode; n = 1 with the service ready forwards and returns true.
        if (n > 2 || n < 0 || !checkService()) {
            return false;
        }

        mMediaInterface.setConnectionNumber(n);
        
        return true;
    }
    
    // enable sending double voice
    public void enableSendDoubleVoice(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enableSendDoubleVoice:" + enable);
        if (checkService()) {
            mMediaInterface.enableSendDoubleVoice(enable);
        }
    }
    
    // set Vad config value.
    public void setVadConfig(int detectInterval, int fdtInterval) {
        Log.d(TAG, "[YYMediaAPI]setVadConfig:" + detectInterval + "," + fdtInterval);
        if (checkService()) {
            mMediaInterface.setVadConfig(detectInterval, fdtInterval);
        }
    }
    
    // enable peer alive check
    public void enablePeerAliveCheck(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable PeerAliveCheck:" + enable);
        if (checkService()) {
            mMediaInterface.enablePeerAliveCheck(enable);
        }
    }
    
    // enable compact voice header support
    public void enableCompactVoiceHeader(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable CompactVoiceHeader:" + enable);
        if (checkService()) {
            mMediaInterface.enableCompactVoiceHeader(enable);
        }
    }
    
    public void enableAudioLoop(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable AudioLoop:" + enable);
        if (checkService()) {
            mMediaInterface.enableAudioLoop(enable);
        }
    }

    public boolean isAudioRSEnable() {
        return checkService() ? mMediaInterface.isAudioRSEnable() : false;
    }
    
    // enable RS for YY call
    public void enableYYCallAudioRS(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable AudioYYCallAudioRS:" + enable);
        if (checkService()) {
            // SdkConfig is updated before the interface, so the shared config flag matches what
            // the interface is told.
            SdkConfig.instance().setYYCallRSEnable(enable);
            mMediaInterface.enableYYCallAudioRS(enable);
        }
    }

    // set FastMode
    public void enableSupportFastMode(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable SupportFastMode:" + enable);
        if (checkService()) {
            mMediaInterface.enableSupportFastMode(enable);
        }
    }

    public boolean isFastModeEnable() {
        return checkService() ? mMediaInterface.isFastModeEnable() : false;
    }

    public void getFastStat(int[] params) {
        if (checkService()) {
            mMediaInterface.getFastStat(params);
        }
    }

    public void enableNewRS(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable AudioNewRS:" + enable);
        if (checkService()) {
            mMediaInterface.enableNewRS(enable);
        }
    }

    // used for Voip call
    public void enableVoipCall(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable AudioVoipCall:" + enable);
        // The flag is stored even when not ready, so enabling VoIP before binding still suppresses
        // the callee-answered message in setCallAccepted.
        mIsVoipCall = enable;
        if (checkService()) {
            mMediaInterface.enableVoipCall(enable);
        }
    }

    // enable multi audio frame switch
    public void enableMultiFrameSwitch(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable MultiFrame:" + enable);
        if (checkService()) {
            mMediaInterface.enableMultiFrameSwitch(enable);
        }
    }

    // enable mediaSDK congestion avoid
    public void enableCongAvoid(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enable CongAvoid:" + enable);
        if (checkService()) {
            mMediaInterface.enableCongAvoid(enable);
        }
    }
    
    public void enableAEC(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enableAEC:" + enable);
        if (checkService()) {
            mMediaInterface.enableAEC(enable);
        }
    }
    
    public void enableNearendAudioProcessing(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]enableNearendAudioProcessing:" + enable);
        if (checkService()) {
            mMediaInterface.enableNearendAudioProcessing(enable);
        }
    }
    
    public void setAecMRoutingMode(int val) {
        Log.d(TAG, "[YYMediaAPI]setAecMRoutingMode:" + val);
        if (checkService()) {
            mMediaInterface.setAecMRoutingMode(val);
        }
    }
    
    public void setMediaReadyListener(OnMediaConnectionStatusListener listener) {
        Log.i(TAG, "[YYMediaAPI]setMediaReadyListener:" + listener);
        if (checkService()) {
            // The listener goes to the message handler first, then the interface is told to report
            // readiness.
            mMessageHandler.setMediaReadyListener(listener);
            mMediaInterface.setMediaReadyListener();
        }
    }
    
    public void enableP2p(boolean enable, boolean sendViaBothLink) {
        if (checkService()) {
            mMediaInterface.enableP2p(enable, sendViaBothLink);
        }
    }
    
    public boolean isInP2pMode() {
        return checkService() ? mMediaInterface.isInP2pMode() : false;
    }
        
    public void updatePeersNetworkType(int localNet, int remoteNet) {
        if (checkService()) {
            // Both types are stored in SdkEnvironment, so a later startMedia reuses remoteNet;
            // nothing is stored when the service is not ready.
            SdkEnvironment.localNetType = localNet;
            SdkEnvironment.remoteNetType = remoteNet;
            mMediaInterface.updatePeersNetworkType(localNet, remoteNet);
            mMediaInterface.updateLocalIp(NetworkUtil.refreshAndGetLocalIp());
        }        
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void switchToCallMode(boolean isCallMode) {
        if (checkService() && mADM != null) {
            mADM.switchToCallMode(isCallMode);
        }
    }
        
    public void setUseStreamMusicWhenLoudspeakerIsOn() {
        if (checkService()) {
            mADM.setUseStreamMusicWhenLoudspeakerIsOn();
        }
    }
    
    public void setUseStreamVoiceCallWhenLoudspeakerIsOn() {
        if (checkService()) {
            mADM.setUseStreamVoiceCallWhenLoudspeakerIsOn();
        }
    }
    
    public boolean isUsingStreamMusicWhenLoudspeakerIsOn() {
        // When not ready this falls back to the per-model profile default, except in debug mode,
        // where checkService throws first.
        return checkService() ? mADM.isUsingStreamMusicWhenLoudspeakerIsOn() :
            ModelAudioProfiles.speakerUseStreamMusic();
    }
    
    public void fixCompactHeader(boolean fix) {
        android.util.Log.e(TAG, "[YYMedia]fixCompactHeader="+fix);
        if (checkService()) {
            mMediaInterface.fixCompactHeader(fix);
        }
    }

    public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener) {
        Log.i(TAG, "[YYMediaAPI]setOnSpeakerChangeListener:" + listener);
        if (checkService()) {
            // Like the other handler-based listener setters, this must be called after binding and
            // again after each release and bind.
            mMessageHandler.setOnSpeakerChangeListener(listener);        
        }
    }

    public void setLocalSpeakChangeListener(LocalSpeakChangeListener listener) {
        Log.i(TAG, "[YYMediaAPI]setLocalSpeakChangeListener:" + listener);
        if (checkService()) {
            mMessageHandler.setLocalSpeakChangeListener(listener);        
        }
    }
    
    public void setLocalSpeakVolListener(LocalSpeakVolListener listener) {
        Log.i(TAG, "[YYMediaAPI]setLocalSpeakVolListener:" + listener);
        if (checkService()) {
            mMessageHandler.setLocalSpeakVolListener(listener);        
        }
    }
  
    public void setVoiceDetectListener(VoiceDetectListener listener) {
        if (checkService()) { 
            mMessageHandler.setVoiceDetectListener(listener);        
        }
    }

    public void setCallerFeeUseoutListener(CallerFeeUseoutListener listener) {
        if (checkService()) { 
            mMessageHandler.setCallerFeeUseoutListener(listener);        
        }
    }

    public void setCallConfig(int[] configKey, int[] configValue) {
        Log.i(TAG, "[YYMediaAPI]setCallConfig");
        if (checkService()) { 
            mMediaInterface.setCallConfig(configKey, configValue);        
        }
    }
    
    public void enableMicTest(boolean enable) {
        Log.i(TAG, "[YYMediaAPI] enableMicTest:" + enable);
        if (checkService()) { 
            // The interface is told before SdkConfig, the reverse of the order in
            // enableYYCallAudioRS.
            mMediaInterface.enableMicTest(enable);
            SdkConfig.instance().enableMicTest(enable);
        }
    }
    
    public void setLocalVadConfig(int detectInterval, int fdtInterval) {
        Log.d(TAG, "[YYMediaAPI]setLocalVadConfig:" + detectInterval + "," + fdtInterval);
        if (checkService()) {
            mMediaInterface.setLocalVadConfig(detectInterval, fdtInterval);
        }
    }
    
    public void setPeerAliveThreshold(int thresholdSeconds) {
        if (checkService()) {
            mMediaInterface.setPeerAliveThreshold(thresholdSeconds);
        }
    }
    
    public void setOnPeriodNotifyVoiceResentListener(OnPeriodNotifyVoiceResentListener listener) {
        Log.i(TAG, "[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:" + listener);
        // Stored on this object without a service check, unlike the other listener setters.
        mOnPeriodNotifyVoiceResentListener = listener;  
    }
    
    public void playRingtone(byte[] pcmData, onRingtoneCompletionListener listener, boolean loop) {
        // pcmData must not be null, because its length is logged first; a null listener keeps
        // whatever completion listener the handler already holds.
        Log.i(TAG, "[YYMediaAPI]playRingtone. pcm buffer length:" + pcmData.length + ", loop:" + loop);
        if (checkService()) {
            if (listener != null) { 
                mMessageHandler.setRingtoneCompletingListener(listener);
            } 
            mMediaInterface.playRingtone(pcmData, loop);        
        }
    }
    
    public void stopPlayRingtone() { 
        if (checkService()) {
            mMediaInterface.stopPlayRingtone();        
        }
    }

    public void addDtmfEvent(byte event) {
        Log.d(TAG, "[YYMediaAPI]addDtmfEvent:" + event);
    	if (checkService()) {
    	    mMediaInterface.addDtmfEvent(event);
    	}
    }
    
    // set file output dir. 
    public void setFileOutputDir(int type, String dir) {
        Log.i(TAG, "[YYMediaAPI]setFileOutputDir, type: " + type + ", dir: " + dir);
        
        // Needs no service and can run before bind. Example: OUTPUT_DEBUG with "a/b" before bind
        // creates the directory, stores "a/b/" and marks it initialised, so createSdk keeps it;
        // the same call after bind changes nothing.
        File fop = new File(dir);
        if (!fop.exists()) {
            if (!fop.mkdirs()) {
                Log.e(TAG, "[YYMediaService]create output dir failed.");
                return;
            }
        }
        
        // The trailing separator lets later code append file names directly.
        if (!dir.endsWith(File.separator))
            dir += File.separator;
            
        if (type == OUTPUT_CONFIG)
            SdkEnvironment.configOutputDir = dir;
        else if (type == OUTPUT_DEBUG) {
            if (!SdkEnvironment.debugFileOutputDirInit) {
                SdkEnvironment.debugOutputDir = dir;
                SdkEnvironment.debugFileOutputDirInit = true;
            }  
        }
    }
    
    // set debug mode
    public void setDebugMode(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]setDebugMode:" + enable);
        // Logging changes even when the service is not ready; sIsDebug is untouched, so this never
        // makes checkService throw.
        Log.enableDebug(enable);
    	if (checkService()) {    	    
    	    mMediaInterface.setDebugMode(enable);
    	}
    }

    public static void setJitterDebugMode(boolean enable) {
        // Static and not gated by checkService; as a JNI call it needs the native libraries
        // already loaded.
        YYMediaJniProxy.yymedia_set_jitter_debug_mode(enable);
    }
    
    public static void writeLog(String log) {
        // Static and ungated, like setJitterDebugMode, so it also depends on the native libraries
        // being loaded.
        YYMediaJniProxy.yymedia_log_write(log);
    }
    
    public void setOnMicStatus(boolean micOn) {
    	Log.d(TAG, "[YYMediaAPI]setOnMicStatus:" + micOn);
        if (checkService()) {
            mMediaInterface.setOnMicStatus(micOn);
        }
    }

    /**
     * Plain data holder with a time, a type code and a float value; the STAT_EVENT_ constants are
     * the type codes declared alongside it.
     */
    public static class StatEvent {
    	public static final int STAT_EVENT_PLAY_LOSS_RATE = 0;
    	public static final int STAT_EVENT_NET_RTT_MAX = 1;
    	public static final int STAT_EVENT_NET_RTT_MIN = 2;
    	public static final int STAT_EVENT_NET_RTT_AVG = 3;
    	public static final int STAT_EVENT_PLAY_JITTER_LENGTH = 4;
    	
    	public long time;
    	public int type;
    	public float value;
    }
    
    public interface StatEventListener {
        public void onStatEvent(StatEvent event);
    }
    
    public void setStatEventListener(StatEventListener listener) {
        Log.i(TAG, "[YYMediaAPI]setStatEventListener");
    	if (checkService()) {
    		// Unlike the other listener setters, this one goes to YYMediaInterface instead of the
    		// message handler.
    		mMediaInterface.setStatEventListener(listener);
    	}
    }

    // bind to service
    private void doBindService() {
        Log.d(TAG, "[YYMedia]start bind yymedia service.");
        
        Intent serviceIntent = new Intent(mContext, YYMediaService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection result arrives later in
        // mConnection, and the bound listener fires only then.
        mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    // unbind from service
    private void doUnBindService() {
    	// Skipped entirely while unbind-test mode is on, which leaves mIsBound true; checkService
    	// still fails after release because mIsSdkCreated is false.
    	if (!SdkConfig.instance().isUnBindTest()) {
	        Log.d(TAG, "[YYMedia]start unbind yymedia service.");
	        mContext.unbindService(mConnection);
	        mIsBound = false;
		}
    }
    
    public void enableUnBindTest(boolean enabled) {
    	if (checkService()) {
	    	// Read by doUnBindService, which runs after releaseSdk has called SdkConfig.DeInit, so
	    	// the flag is looked up on SdkConfig.instance() at that point.
	    	SdkConfig.instance().enableUnBindTest(enabled);
    	}

    }
}
