/*
 * Bridges Java code and a native media engine. The native methods carry commands down to it:
 * prepare, join and leave a channel, connect, capture, karaoke, ringtone, statistics and
 * configuration. The plain methods marked "native to java" are callbacks. onMsgCallBack turns
 * native message codes into 9xx status codes for the connection-status listener. Most other
 * callbacks forward to YYMediaInterface.sendMediaMessage with a small integer id, so they are
 * dropped until setYYMediaInterface has been called. onCallConfig writes server key/value pairs
 * into AudioParams and the shared SdkEnvironment.CONFIG, then notifies, saves and tells
 * AudioDeviceManager once per batch.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

/**
 * YYMedia JNI proxy
 *
 */
public class YYMediaJniProxy {
    private static final String TAG = "yy-media";

    // 音频编码类型
    public static class MediaCodecType {
        public static final int kCodecSPEEXMode2 = 0;
        public static final int kCodecSPEEXMode8 = 1;
        public static final int kCodecSILK16k = 2;
        public static final int kCodecSILK8k = 3;
        public static final int kCodecSILK8kSamp = 4;
        public static final int kCodecSILK24k = 5;
        public static final int kCodecAAC = 6;
    }

    /**
     * Codes arriving in onMsgCallBack. Values 8, 10, 13 and 14 have no case there, so they reach
     * its default branch and are only logged.
     */
    public static class MediaMsgCode {
        public static final int kMediaServerConnected = 0;  // 服务器连接成功
        public static final int kMediaServerConnectedTCP = 1;  // TCP连接成功
        public static final int kMediaServerConnecting = 2;  // 服务器正在连接中
        public static final int kMediaServerConnectFail = 3;  // 服务器连接失败
        public static final int kMediaPeerConnected = 4;  // 所有对端连接
        public static final int kMediaPeerNotAlive = 5;  // 有对端不在线
        public static final int kMediaPeerBecomeAlive = 6;  // 对端再次上线
        public static final int kMediaRegetMSList = 7;  // 重新获取媒体列表
        public static final int kMediaAudioInterrupted = 8;  // 音频被中断
        public static final int kMediaAudioRecordDeviceError = 9;  // 设备错误
        public static final int kMediaSdkAudioInitializeFailed = 10;  // 无法初始化MediaSdk Audio模块
        public static final int kMediaAudioP2pConnected = 11;  // 音频P2P连接成功
        public static final int kMediaAudioP2pDisconnected = 12;  // 音频P2P连接断开
        public static final int kMediaAudioInterruptResumeSuccess = 13;  // 音频中断结束成功
        public static final int kMediaAudioInterruptResumeFail = 14;  // 音频中断结束失败
        public static final int kMediaFirstVoiceReceived = 15;  // 接收到第一个音频包
        public static final int kMediaNoVoicePlayed = 16;  // 一段时间没有播放音频
        public static final int kMediaVoicePlayed = 17;  // 之前无语音播放状态下开始播放语音
        public static final int kMediaVoiceQualityLow = 18;  // 语音质量差(播放端)
        public static final int kMediaVoiceQualityNormal = 19;  // 语音质量好(播放端)
    }

    private long native_mediaHandler = 0;
    private long native_mediaSdkHelper = 0;
    /**
     * Receives the 9xx codes from onMsgCallBack. It is set through setMediaReadyListener, which
     * also hands the same listener to AudioDeviceManager.
     */
    private YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;
    private YYMedia.StatEventListener mStatEventListener; //统计数据监听器
    private YYMediaService mMediaService = null;
    /**
     * Target of every forwarding callback and source of the CPU and memory figures. Each use
     * checks for null, so events sent before it is set are lost and the metric getters return 0.
     */
    private YYMediaInterface mMediaInterface = null;

    public void setYYMediaService(YYMediaService service) {
        mMediaService = service;
    }

    public void setYYMediaInterface(YYMediaInterface iface) {
        mMediaInterface = iface;
    }

    public native void yymedia_createSdkIns();

    public native void yymedia_releaseSdkIns();

	/**
	 * Static, so it can be called before yymedia_createSdkIns creates an instance.
	 */
	public native static void yymedia_set_build_info(int apiLevel, String buildTime, String buildNo, boolean isUnityApp, String abi);

    // writes text to the native log
    public native static void yymedia_log_write(String text);

    public native static void yymedia_set_proxy_info(boolean enable, int proxyType, short sockProtoVer);

    public native static void yymedia_set_proxy_auth_name(boolean enable, String name, String pwd);

    // java to native
	public native void yymedia_set_jitter_mode(int mode);

	/**
	 * Returns nothing, so the stats can only come back through the caller-allocated array, which
	 * must be large enough for what the native side writes.
	 */
	public native void yymedia_get_fast_stat(int[] fastModeStats);

    // java to native
    public native int yymedia_set_karaoke_current_play_position(int playPosition);
    public native int yymedia_get_karaoke_current_play_position();
    public native int yymedia_get_mic_volume();
    public native void yymedia_set_mic_volume(int v);
    public native int yymedia_get_karaoke_volume();
    public native void yymedia_set_karaoke_volume(int v);
    public native int yymedia_get_mic_max_volume();
    public native int yymedia_get_mic_min_volume();
    public native int yymedia_get_karaoke_max_volume();
    public native int yymedia_get_karaoke_min_volume();

    public native void yymedia_prepare(int serverAppId, int sid, int seq, byte[] key, int profile, int audioCodecType,byte videoCodecType, int[] msIds, short[][] msIps, short[][] inAddrs);

    public native void yymedia_update_ms(int[] msIds, short[][]msIps, short[][] inAddrs);

    public native void yymedia_join_channel(int serverAppId, int sid, int seq, int[] peerList, short[][] sendIps, short[][] recvIps);

    public native void yymedia_leave_channel();

    public native void yymedia_update_localIp(int local_ip);

    public native void flushPlayJitterBuffers();

    public native void yymedia_connect();

    public native void yymedia_disconnect();

    public native void yymedia_enable_multiframe_switch(boolean enable);

	public native void yymedia_start_capture();

	public native void yymedia_stop_capture();

    public native void yymedia_start();

    public native void yymedia_stop();

    public native void yymedia_set_use_stereo_player(boolean stereo);

    public native void yymedia_switch_to_speaker(boolean toSpeaker);

    public native void yymedia_send_callee_answered();

    public native void yymedia_mute_me(boolean mute);

    public native void yymedia_mute_player(boolean mute);

    public native void yymedia_pause_media();

    public native void yymedia_resume_media();

    public native void yymedia_setFixCompactHeader(boolean fixed_compact_header);

    public native void yymedia_set_volume_level(int level);

    public native void yymedia_enable_voip_call(boolean enable);

    public native void yymedia_enable_support_fast_mode(boolean enable);

    public native boolean yymedia_is_fast_mode_enable();

    public native int yymedia_get_karaoke_file_duration();

    public native void yymedia_add_karaoke_sound_effect(String path);

    public native int yymedia_get_statistics_data_by_type(int opType);

    public native byte[] yymedia_get_version();

    public native int yymedia_get_version_code();

    public native byte[] yymedia_get_version_tag();

    public native void yymedia_set_vad_config(int vadStartDelayMs, int frameSize);

    public native void yymedia_play_ringtone(byte[] ringData, boolean loop);

    public native void yymedia_stop_play_ringtone();

    public native int yymedia_get_voice_broken_count();

    public native int yymedia_get_voice_broken_time();

    public native void yymedia_start_karaoke(String appDir);

    public native void yymedia_stop_karaoke();

    public native void yymedia_pause_karaoke();

    public native void yymedia_resume_karaoke();

    public native void yymedia_set_max_player_count(int count);

    public native void yymedia_pause_media_from_server(int seq, int serverAppId, int[] peerList, int[] senderIds);

    public native void yymedia_resume_media_from_server(int seq, int serverAppId, int[] peerList, int[] senderIds);

    public native int yymedia_enable_audio_loop(boolean enable);

    public native void yymedia_enable_app_cong_avoid(boolean enable);

    public native void yymedia_set_debug_mode(boolean debug);

    public native void yymedia_set_conn_number(int conn_nums);

    public native void yymedia_stop_statistics();

    public native void yymedia_enable_agc(boolean enable_agc);

    public native void yymedia_enable_new_rs(boolean enable_new_rs);

    // set current call is group call, caller
    public native void yymedia_set_is_group_call(boolean enable);
    public native void yymedia_set_is_caller(boolean iscaller);
    public native void yymedia_set_call_accepted(boolean accepted);
    public native void yymedia_set_model_info(byte[] modelInfo);
    public native static void yymedia_set_jitter_debug_mode(boolean enable);
    public native void yymedia_set_new_encoder_type(int encoderType);
    public native void yymedia_set_local_vad_config(int delayTime, int frameDataSize);

    /**
     * Like yymedia_get_fast_stat, results come back only by filling the caller-supplied info
     * array.
     */
    public native void yymedia_get_audio_play_stat(int[] info);
    public native void yymedia_get_audio_send_stat(int[] info);

    public native boolean yymedia_is_in_p2p_mode();

    public native int yymedia_get_rtt();
    public native int yymedia_get_play_loss_rate();

    public native void yymedia_add_dtmf_event(byte key_code);

    public native boolean yymedia_is_rs_enable();
    public native int yymedia_get_rttMs();
    public native int yymedia_get_rttRs();
    public native void yymedia_update_peers_network_type(int peerType, int priority);
    public native void yymedia_play_sound_effect_file(String baseDir);
    public native void yymedia_enable_p2p(boolean enable, boolean enableP2P);
    public native void yymedia_enable_app_rs(boolean enable);

    public native int yymedia_get_bytes_read();
    public native int yymedia_get_bytes_write();
    public native int yymedia_get_total_bytes_read();
    public native int yymedia_get_total_bytes_write();
    public native int yymedia_get_bytes_read_per_second();
    public native int yymedia_get_bytes_write_per_second();
    public native void yymedia_enable_compact_voice_header(boolean yymedia_compactMode);
    public native void yymedia_enable_reverb(boolean reverb);
    public native void yymedia_enable_mic_test(boolean mic_test);
    public native void yymedia_enable_send_double_voice(boolean flag);
    //native to java
    public void onCallConfig(int[] keys, int []values) {
        // keys and values are parallel arrays. If values is shorter than keys, this throws
        // ArrayIndexOutOfBoundsException, and extra values are ignored. Pairs are applied in array
        // order, which matters for keys 123 and 114 below.
        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];
            int value = values[i];
            // Every pair is logged at error level, including keys that are later ignored.
            Log.e(TAG, "[net-adapter]key:"+key+" -> value:"+value);

            switch(key) {
                case 9: //opensl for audio playing
                    // Only 1 enables OpenSL playback; any other value, including 2 or -1, disables
                    // it.
                    AudioParams.inst().setUseOpenslPlay(value == 1);
                    break;
                case 6: // audio mode in call
                    // The byte cast keeps only the low 8 bits, so 300 would be stored as 44.
                    SdkEnvironment.CONFIG.audioUseModeInCall = (byte)value;
                    break;
                case 1: // aec mode config
                    // Keys 1 and 2 feed the same setter, with slot index 0 and 1 respectively.
                    AudioParams.inst().setAecModeConfig(0, value);
                    break;
                case 2: // aec mode config
                    AudioParams.inst().setAecModeConfig(1, value);
                    break;
                case 3: // set audio mode
                    // Value 1 sets stereo on and the "do not" flag off, and 0 does the reverse.
                    // Any other value leaves both flags false, so neither choice is forced.
                    SdkEnvironment.CONFIG.audioUseStereo = (value == 1);
                    SdkEnvironment.CONFIG.audioDoNotUseStereo = (value == 0);
                    break;
                case 4: // audio VoiceComm
                    // Keys 4 and 8 exclude each other: enabling one clears the other. A value
                    // other than 1 clears only its own flag.
                    SdkEnvironment.CONFIG.audioUseVoiceComm = (value == 1);
                    if (value == 1) {
                        SdkEnvironment.CONFIG.audioUseVoiceCall = false;
                    }
                    break;
                case 8: // audio use voicecall
                    SdkEnvironment.CONFIG.audioUseVoiceCall = (value == 1);
                    if (value == 1) {
                        SdkEnvironment.CONFIG.audioUseVoiceComm = false;
                    }
                    break;
                case 101: // audio use stream music for track audio
                    // 0..111 is stored as the stream setting with the "do not use" flag cleared.
                    // Anything else, such as -1 or 200, stores 0 and sets the "do not use" flag.
                    if (value >= 0 && value <= 111) {
                        SdkEnvironment.CONFIG.audioTrackUseStreamMusic = (byte) value;
                        SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic = false;
                    } else {
                        SdkEnvironment.CONFIG.audioTrackUseStreamMusic = 0;
                        SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic = true;
                    }
                    break;
                case 122: // opensl record
                    // Negative means -1, zero means 0 and positive means use OpenSL recording with
                    // parameters packed as decimal digit fields.
                    if (value < 0) {
                        SdkEnvironment.CONFIG.useOpenslRecord = -1;
                    } else if (value > 0) {
                        Log.e("AudioRecordThread", "Server requires to use opensl record");
                        SdkEnvironment.CONFIG.useOpenslRecord = 1;
                        // The fields are rate = value%100, minBuf = (value/100)%100, ring =
                        // (value/10000)%100 and source = (value/1000000)%10. For example, 1021016
                        // gives rate 16, minBuf 10, ring 2 and source 1.
                        SdkEnvironment.CONFIG.openslRecordSampleRateInKHz = (byte)(value % 100);
                        SdkEnvironment.CONFIG.openslRecordMinBufSizeIn10ms = (byte)(value / 100 % 100);
                        SdkEnvironment.CONFIG.openslRecordRingBufSizeIn10ms = (byte)(value / 10000 % 100);
                        SdkEnvironment.CONFIG.openslRecordSource = (byte)(value / 1000000 % 10);
                    } else {
                        SdkEnvironment.CONFIG.useOpenslRecord = 0;
                    }
                    break;
                case 121: //opensl for audio playing
                    if (value < 0) {
                        SdkEnvironment.CONFIG.useOpenslPlay = -1;
                    } else if (value > 0) {
                        SdkEnvironment.CONFIG.useOpenslPlay = 1;
                        // Same packing as key 122, but the top field is a channel mask taken %100.
                        // For example, 4021016 gives rate 16, minBuf 10, ring 2 and mask 4.
                        SdkEnvironment.CONFIG.openslPlaySampleRateInKHz = (byte)(value % 100);
                        SdkEnvironment.CONFIG.openslPlayMinBufSizeIn10ms = (byte)(value / 100 % 100);
                        SdkEnvironment.CONFIG.openslPlayRingBufSizeIn10ms = (byte)(value / 10000 % 100);
                        SdkEnvironment.CONFIG.openslPlayChannelMask = (byte)(value / 1000000 % 100);
                    } else {
                        SdkEnvironment.CONFIG.useOpenslPlay = 0;
                    }
                    break;
                case 109:
                    // Only 1..49 is accepted; other values leave the previous setting untouched.
                    if (value > 0 && 50 > value) {
                        SdkEnvironment.CONFIG.admRecordBlockNum = (byte)value;
                    } // else, use default value
                    break;
                case 108:
                    if (value > 0 && 50 > value) {
                        SdkEnvironment.CONFIG.admPlayBlockNum = (byte)value;
                    } // else, use default value
                    break;
                case 123:
                    // Keys 123 and 114 are resolved so that a positive start order always wins.
                    // Whichever of the two arrives second clears resetRecorderOnAudioTrackUp, so
                    // both positive in one batch ends with the reset flag false.
                    if (value > 0) {
                        SdkEnvironment.CONFIG.audioStartOrderMRP = value;
                        if (SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp) {
                            Log.w(TAG, "KeyAudioStartOrder received, KeyResetRecorderOnAudioTrackUp ignored.");
                            SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = false;
                        }
                    } else {
                        SdkEnvironment.CONFIG.audioStartOrderMRP = 0;
                    }
                    break;
                case 114:
                    // Any nonzero value enables the reset, unless a positive start order is
                    // already in effect, as checked next.
                    SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = (value != 0);
                    if (SdkEnvironment.CONFIG.audioStartOrderMRP > 0) {
                        Log.w(TAG, "KeyAudioStartOrder received, KeyResetRecorderOnAudioTrackUp ignored.");
                        SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = false;
                    }
                    break;
                case 116:
                    // This widens values above 127 to the negative int with the same low byte; for
                    // example, 200 becomes -56. The byte stored is the same low 8 bits either way.
                    if (value > 127) { value |= 0xFFFFFF00; }
                    SdkEnvironment.CONFIG.audioRecordMicType = (byte)value;
                    // A nonzero mic type turns off both voice-comm and voice-call modes,
                    // overriding keys 4 and 8 if they came earlier in the batch.
                    if (value != 0) {
                        SdkEnvironment.CONFIG.audioUseVoiceComm = false;
                        SdkEnvironment.CONFIG.audioUseVoiceCall = false;
                    }
                    break;
                case 124:
                    SdkEnvironment.CONFIG.audioUseSwitchSpeakerOnThenOff = (1 == value);
                    break;
                case 115:
                    // Same widening as key 116; for example, 255 is stored as byte -1.
                    if (value > 127) { value |= 0xFFFFFF00; }
                    SdkEnvironment.CONFIG.audioRecordChannelConfig = (byte)value;
                    break;
                default:
                    // other keys are mapped to audio params by index
                    if (AudioParams.mMap.get(key) != null) {
                        AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(key), value);
                    }
                    break;
            }
        }
        // Runs once after the whole batch, even for empty arrays. The config is notified and saved
        // before AudioDeviceManager reacts, so it sees the new values.
        SdkEnvironment.CONFIG.notifyConfigChanged();
        SdkEnvironment.CONFIG.save();
        AudioDeviceManager.instance().onCallConfig();
    }

    public native void yymedia_enable_peer_alive_check(boolean enable, int peerCount);

    // speaker list changed
    public void onSpeakerChange(int []speakerId, int size) {
        if (mMediaInterface != null) {
            // Forwarded message ids used in this class are 2 speakers, 3 local speaking, 4 local
            // volume, 5 ringtone done, 6 karaoke start, 7 karaoke stop, 8 stat event, 9 voice
            // detect and 10 caller fee. The receiver must interpret the extra arguments per id.
            mMediaInterface.sendMediaMessage(2, speakerId, size);
        }
    }

    // local speaking state changed
    public void onLocalSpeakChange(int isSpeaking) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(3, isSpeaking);
        }
    }

    public void  onVoiceDetectCallBack(int[] array, int size) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(9, array, size);
        }
    }

    // caller fee used out
    public void onCallerFeeUseoutCallBack(int callerID, int sbSeq) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(10, callerID, sbSeq);
        }
    }

    // call config set from the java side
    public void setCallConfig(int []keys, int []values){
        // Java-side entry into the same path, so the same per-key rules, the save and the
        // AudioDeviceManager update all apply.
        Log.e("AudioMicTest", "setCallConfig");
        onCallConfig(keys, values);
    }
    public void onMsgCallBack(int msgCode) {
        // Without a listener every code is dropped after logging, including the ones that would
        // map to a status.
        if (mMediaConnStatusListener == null) {
            Log.e(TAG, "mMediaConnStatusListener empty");
            return;
        }
        switch(msgCode) {
        //连接服务成功
        case MediaMsgCode.kMediaServerConnected:
            // The mapping is 0→901, 1→902, 2→903, 3→904, 11→905, 12→906, 4→909, 5→910, 6→911,
            // 9→912, 15→913, 16→915, 17→916, 18→917, 19→918 and 7→920.
            mMediaConnStatusListener.onMediaConnectionStatusChange(901);
            break;
        //udp失败 切换到tcp
        case MediaMsgCode.kMediaServerConnectedTCP:
            mMediaConnStatusListener.onMediaConnectionStatusChange(902);
            break;
        //正在连接服务器
        case MediaMsgCode.kMediaServerConnecting:
            mMediaConnStatusListener.onMediaConnectionStatusChange(903);
            break;
        //连接服务器失败
        case MediaMsgCode.kMediaServerConnectFail:
            mMediaConnStatusListener.onMediaConnectionStatusChange(904);
            break;
        //已经连接到peer
        case MediaMsgCode.kMediaPeerConnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(909);
            break;
        //当有一个peer断开链接的时候
        case MediaMsgCode.kMediaPeerNotAlive:
            mMediaConnStatusListener.onMediaConnectionStatusChange(910);
            break;
        case MediaMsgCode.kMediaPeerBecomeAlive:
            mMediaConnStatusListener.onMediaConnectionStatusChange(911);
            break;
        case MediaMsgCode.kMediaRegetMSList:
            mMediaConnStatusListener.onMediaConnectionStatusChange(920);
            break;
        //打开speek的时候错误
        case MediaMsgCode.kMediaAudioRecordDeviceError:
            mMediaConnStatusListener.onMediaConnectionStatusChange(912);
            break;
        case MediaMsgCode.kMediaAudioP2pConnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(905);
            break;
        case MediaMsgCode.kMediaAudioP2pDisconnected:
            mMediaConnStatusListener.onMediaConnectionStatusChange(906);
            break;
        case MediaMsgCode.kMediaFirstVoiceReceived:
            mMediaConnStatusListener.onMediaConnectionStatusChange(913);
            break;
        case MediaMsgCode.kMediaNoVoicePlayed:
            mMediaConnStatusListener.onMediaConnectionStatusChange(915);
            break;
        case MediaMsgCode.kMediaVoicePlayed:
            mMediaConnStatusListener.onMediaConnectionStatusChange(916);
            break;
        case MediaMsgCode.kMediaVoiceQualityLow:
            mMediaConnStatusListener.onMediaConnectionStatusChange(917);
            break;
        case MediaMsgCode.kMediaVoiceQualityNormal:
            mMediaConnStatusListener.onMediaConnectionStatusChange(918);
            break;
        default:
            Log.e(TAG, "unrecognized error msg=" + msgCode);
            break;
        }
    }

    public void onLocalSpeakVol(int localVol) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(4, localVol);
        }
    }

    public void onRingtoneCompletion() {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(5);
        }
    }

    /**
     * fileDuration is passed through unchanged as the message argument.
     */
    public void onKaraokePlayerStart(int fileDuration) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(6, fileDuration);
        }
    }

    public void onKaraokePlayerStop(int reason){
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(7, reason);
        }
    }

    public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener l) {
        // The same listener is registered in two places, so status updates from this proxy and
        // from AudioDeviceManager reach one object.
        mMediaConnStatusListener = l;
        AudioDeviceManager.instance().setMediaConnectionStatusListener(l);

    }

    public void setStatEventListener(YYMedia.StatEventListener l) {
        mStatEventListener = l;
    }

    public void onStatEvent(int statEventType, float value) {
        if (mMediaInterface != null)  {
            mMediaInterface.sendMediaMessage(8, statEventType, value);
        }
    }

    // metrics
    public int getMemoryUsage() {
        if (mMediaInterface != null) {
            // Returns 0 both when no interface or statistics object exists and when the real usage
            // is 0; callers cannot tell these apart.
            CPUMemoryStatistics cpuMemoryStatistics = mMediaInterface.getStatistics();
            if (cpuMemoryStatistics != null) {
                return cpuMemoryStatistics.getMemoryUsage();
            }
        }
        return 0;
    }

    public int getCPUUsage() {
        if (mMediaInterface != null) {
            CPUMemoryStatistics cpuMemoryStatistics = mMediaInterface.getStatistics();
            if (cpuMemoryStatistics != null) {
                return cpuMemoryStatistics.getCPUUsage();
            }
        }
        return 0;
    }

    public boolean setThreadPriority(int priority) {
        boolean flag = false;
        try {
            // Process.setThreadPriority changes the priority of the calling thread, so it affects
            // whichever thread invokes this method. Only SecurityException is caught; an invalid
            // priority raises IllegalArgumentException, which propagates.
            android.os.Process.setThreadPriority(priority);
            flag = true;
        } catch (SecurityException e) {
            Log.e(TAG, "permission denied.");
        }
        return flag;
    }

    // config callback
    public void onMediaParams(int []keys, int []values) {
        // Keys and values are only logged here, not applied. The config is still notified and
        // saved afterwards.
        for(int i = 0; i < keys.length; i++) {
            int key = keys[i];
            int value = values[i];
            Log.e(TAG, "[mediaparams]key:"+key+" -> value:"+value);
        }

        SdkEnvironment.CONFIG.notifyConfigChanged();
        SdkEnvironment.CONFIG.save();
    }
}
