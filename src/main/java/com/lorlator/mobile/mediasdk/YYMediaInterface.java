/*
 * Wraps a native media engine, reached through YYMediaJniProxy, in a Java-side interface. It
 * forwards call settings, audio, karaoke and statistics calls to the proxy. It sends
 * connection-status changes back out as messages through MediaMessageHandler. The calls are
 * expected in this order: constructor, onCreate (creates the native instance), onServiceBound
 * (supplies the service and the network listener), prepare (stores login data), networkOP with 305
 * (hands login data and servers to native prepare), then startMedia and connect, and finally
 * onDestroy. State shared across methods includes mLoginedOnce, which gates system-volume syncing,
 * and a Handler on the Daemon looper that runs the delayed volume task and the CPU statistics.
 */
package com.lorlator.mobile.mediasdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.NetStateListener;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.cap.AudioProcessConfig;
import com.lorlator.mobile.audio.net.IRequestMSListener;
import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;
import com.lorlator.mobile.conn.LoginInfo;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.env.Daemon;

import java.util.List;

public class YYMediaInterface {
    private static final String TAG = "yy-media";
    /**
     * Delay in ms before the posted system-volume read runs; repeated requests inside this window
     * collapse into one read, because changeSystemVol removes any pending task before posting.
     */
    private static final int DELAY_SYSTEM_VOLUMN_CHANGE = 500;
    /**
     * Delay in ms before the first CPU and memory statistics run, posted by startMedia.
     */
    private static final int CPUUSAGE_INTERVAL = 2500;

    /**
     * Set only by onServiceBound; every method that needs AudioManager does nothing or returns
     * zero while this is null.
     */
    private YYMediaService mService = null;
    /**
     * Bound to the Daemon looper, so the volume task and the statistics runnable execute on that
     * thread, not on the caller's thread.
     */
    private Handler mHandler = null;
    /**
     * Filled by prepare and read by networkOP, which only logs while it is null.
     */
    private LoginInfo mLoginInfo = null;
    /**
     * Created in onCreate and nulled in onDestroy; most methods dereference it without a check, so
     * they must run between those two calls.
     */
    private YYMediaJniProxy mJniProxy = null;
    private NetStateListener mNetStateListener = null;
    private CPUMemoryStatistics mCpuMemoryStatistcs = null;
    MediaMessageHandler mMessageHandler = null;

    /**
     * Throttles requests to refetch the media server list; NetStateListener and the status
     * callback for 920 both use it, so they share one throttle window.
     */
    private IRequestMSListener mRequestMSListener = new IRequestMSListener() {
        private static final int MIN_REQUEST_INTERV = 3 * 1000;
        private long mLastRequestTs = 0;

        @Override
        public synchronized void requestNewMS() {
            // Uptime since boot is used rather than wall-clock time, so changing the system clock
            // cannot shorten or stretch the window.
            long nowMillis = SystemClock.uptimeMillis();
            // Example: a request sent at 10000 ms, then calls at 12000 (gap 2000, dropped) and at
            // 13001 (gap 3001, sent); a gap of exactly 3000 is still dropped because the test is
            // strictly greater.
            if ((nowMillis - mLastRequestTs) > MIN_REQUEST_INTERV) {
                Log.i(TAG, "[yymedia-service]send MEDIA_REGET_MS_LIST message!");
                // 连接状态消息(1)，状态为重新获取媒体服务器列表(920)
                YYMediaInterface.this.sendMediaMessage(1, 920);

                // Updated only when a message is actually sent, so dropped calls do not push the
                // window forward.
                mLastRequestTs = nowMillis;
            } else {
                Log.w(TAG, "[yymedia-service]ReGetMSAddr() already triggered before:" + (nowMillis - mLastRequestTs));
            }
        }
    };

    public YYMediaInterface(MediaMessageHandler messageHandler) {
        mMessageHandler = messageHandler;
        // Requires the Daemon looper to exist when this object is constructed.
        mHandler = new Handler(Daemon.looper());
    }

    public void onCreate() {
        // Must run before any method that touches mJniProxy; the back-reference is set before the
        // native instance is created.
        mJniProxy = new YYMediaJniProxy();
        mJniProxy.setYYMediaInterface(this);
        mJniProxy.yymedia_createSdkIns();

        // The device model string is converted with the platform default charset before it is
        // passed to native code.
        mJniProxy.yymedia_set_model_info(Build.MODEL.getBytes());
    }

    public void onServiceBound(YYMediaService service) {
        mService = service;
        // A new listener is created on every bind; it reports server-list refetch needs through
        // mRequestMSListener.
        mNetStateListener = new NetStateListener(mService);
        mNetStateListener.setMediaAddrsRegetListener(mRequestMSListener);

        // If this runs before onCreate, the proxy never receives the service, since onCreate does
        // not pass it later.
        if (mJniProxy != null)
            mJniProxy.setYYMediaService(service);
    }

    public void onDestroy() {
        // Releases the native instance first, then clears both back-references; any forwarding
        // call made afterwards dereferences a null mJniProxy.
        mJniProxy.yymedia_releaseSdkIns();
        mJniProxy.setYYMediaService(null);
        mJniProxy.setYYMediaInterface(null);
        mJniProxy = null;
    }

    public boolean sendMediaMessage(int msgType, Object... params) {
        // Returns whatever the message handler reports; varargs are passed through unchanged.
        return mMessageHandler.sendMessage(msgType, params);
    }

    public void setMediaReadyListener() {
        mJniProxy.setMediaReadyListener(new YYMedia.OnMediaConnectionStatusListener() {
            @Override
            public void onMediaConnectionStatusChange(int nStatus) {
                // 901: 媒体已就绪
                if (nStatus == 901 && !mLoginedOnce) {
                    // Set before calling changeSystemVol, which only posts while mLoginedOnce is
                    // true; so only the first 901 after connect schedules a volume sync, and the
                    // -1 argument is ignored.
                    mLoginedOnce = true;
                    changeSystemVol(-1);
                }
                if (nStatus == 901) {
                    // Runs on every 901, including repeats, so the native side gets a fresh local
                    // IP whenever the media connection becomes ready.
                    int localIP = NetworkUtil.refreshAndGetLocalIp();
                    updateLocalIp(localIP);
                }
                // 920: 需要重新获取媒体服务器列表
                if (nStatus == 920) {
                    // Status 920 goes through the throttle, which itself sends message (1, 920) at
                    // most once per 3 s; every other status, including 901, is forwarded directly
                    // as message type 1.
                    mRequestMSListener.requestNewMS();
                } else {
                    sendMediaMessage(1, nStatus);
                }
            }
        });
    }

    public void setCallConfig(final int[] callConfigParamList, final int[] callConfigValueList) {
        mJniProxy.setCallConfig(callConfigParamList, callConfigValueList);
    }

    public void enableMicTest(boolean enable) {
        mJniProxy.yymedia_enable_mic_test(enable);
    }

    // 设置连接个数
    public boolean setConnectionNumber(int connCount) {
        mJniProxy.yymedia_set_conn_number(connCount);
        // Always reports true; the native result is not checked.
        return true;
    }

    // 设置vad
    public void setVadConfig(int nMuteDetectThresholdInMs, int nVoiceDetectThresholdInMs) {
        mJniProxy.yymedia_set_vad_config(nMuteDetectThresholdInMs, nVoiceDetectThresholdInMs);
    }

    public void setLocalVadConfig(int nMuteDetectThresholdInMs, int nVoiceDetectThresholdInMs) {
        mJniProxy.yymedia_set_local_vad_config(nMuteDetectThresholdInMs, nVoiceDetectThresholdInMs);
    }

    public void setPeerAliveThreshold(int nAliveThreashold) {
        // Stored in SdkConfig so that startMedia re-applies the value later; it is then pushed
        // together with the currently stored enabled flag.
        SdkConfig.instance().setPeerAliveThreshold(nAliveThreashold);
        mJniProxy.yymedia_enable_peer_alive_check(SdkConfig.instance().isPeerAliveEnabled(),
                nAliveThreashold);
    }

    // 开启peeralivecheck功能
    public void enablePeerAliveCheck(boolean enable) {
        // Stored in SdkConfig for the same reason: startMedia pushes the enabled flag and
        // threshold together again.
        SdkConfig.instance().setPeerAliveEnabled(enable);
        mJniProxy.yymedia_enable_peer_alive_check(enable, SdkConfig.instance().getPeerAliveThreshold());
    }

    // 改变扬声器类型
    public void changeSpeakerType() {
        // Does nothing until a service is bound.
        if (mService != null) {
            AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

            // Only reads the current speakerphone state (1 on, 0 off); routing itself is not
            // changed here.
            int nSpeakerType = (am.isSpeakerphoneOn()) ? 1 : 0;
            AudioParams paramsInst = AudioParams.inst();
            if (null != paramsInst) {
                paramsInst.changeSpeakerType(nSpeakerType);
                // AEC is enabled whenever AudioParams exists, whichever speaker type was read.
                enableAEC(true);
            }

            // The native side is told about the speaker state even when AudioParams.inst() is
            // null.
            mJniProxy.yymedia_switch_to_speaker(nSpeakerType == 1);
        }
    }

    public void setAecMRoutingMode(int nRoutingMode) {
        AudioProcessConfig.setAecmRoutingMode(nRoutingMode);
    }

    // 设置encoder类型
    public void setNewEncoderType(int nEncoderType) {
        mJniProxy.yymedia_set_new_encoder_type(nEncoderType);
    }

    // 推送我已经应答
    public void sendCalleeAnswered() {
        mJniProxy.yymedia_send_callee_answered();
    }

    /**
     * Maps a source encoder id to an internal type; only id 2 looks at nHeaderBlendRule, and the
     * clock rate, stereo, frame size and silence flags do not affect the result. Examples: (2,
     * rule 0) gives 3, (2, rule 2) gives 5, 97 gives 4, 23 gives 0.
     */
    private int translateEncodeType(int nSrcEncodeType, int nSrcClockRate, boolean bStereo, int nFrameSizeInMs, boolean bSilenceDetect, int nHeaderBlendRule) {
        // Value returned for unknown source ids (logged below) and for id 2 with an unrecognised
        // rule.
        int nEncodeType = 2;

        switch (nSrcEncodeType) {
            case 0:
                nEncodeType = 1;

                break;
            case 2:
                // 按质量值选择编码类型
                switch (nHeaderBlendRule) {
                    case 0:
                        nEncodeType = 3;
                        break;
                    case 1:
                        nEncodeType = 2;
                        break;
                    case 2:
                        nEncodeType = 5;
                        break;
                    default:
                        nEncodeType = 2;
                        break;
                }

                break;
            case 6:
                nEncodeType = 6;

                break;
            case 23:
                nEncodeType = 0;

                break;
            case 97:
                nEncodeType = 4;

                break;
            default:
                Log.e(TAG, "unknown encoder type:" + nSrcEncodeType);
                break;
        }

        return nEncodeType;
    }

    //开启aec
    public void enableAEC(boolean bEnable) {
        // Applied through static AudioProcessConfig state rather than the native proxy.
        AudioProcessConfig.enableAecm(bEnable);
    }

    // 设置是否使用立体声播放
    public void setStereoPlayer(boolean bEnable) {
        mJniProxy.yymedia_set_use_stereo_player(bEnable);
    }

    // 开启近讲处理
    public void enableNearendAudioProcessing(boolean bEnable) {
        AudioProcessConfig.enableNearendAudioProcessing(bEnable);
    }

    // 设置缓冲区大小
    public void setBufferSize(int nInitalBufferSize, int nMaxBufferSize) {
        mInitDelay = nInitalBufferSize;
        mCapacity = nMaxBufferSize;
    }

    // 设置最大延时
    public void setJBMaxDelay(int nJBMaxDelayInMs) {
        // Stored only in SdkConfig; this method makes no native call.
        SdkConfig.instance().setJBMaxDelay(nJBMaxDelayInMs);
    }

    // 设置最小延时
    public void setJBMinDelay(int nJBMinDelayInMs) {
        SdkConfig.instance().setJBMinDelay(nJBMinDelayInMs);
    }

    // 设置是否为群组通话
    public void setIsGroupCall(boolean bIsGrouped) {
        SdkConfig.instance().setIsGroupCall(bIsGrouped);
        // Kept in SdkConfig and also pushed to native code immediately.
        mJniProxy.yymedia_set_is_group_call(bIsGrouped);
    }

    public void enableCompactVoiceHeader(boolean bEnable) {
        mJniProxy.yymedia_enable_compact_voice_header(bEnable);
    }

    public void setIsCaller(boolean bIsCaller) {
        mJniProxy.yymedia_set_is_caller(bIsCaller);
    }

    public void enableP2p(boolean bEnable, boolean bSendViaBothLinks) {
        mJniProxy.yymedia_enable_p2p(bEnable, bSendViaBothLinks);
    }

    // 静音自己
    public void muteMe(boolean bMuted) {
        mJniProxy.yymedia_mute_me(bMuted);
    }

    public void fixCompactHeader(boolean bFixCompactHeader) {
        mJniProxy.yymedia_setFixCompactHeader(bFixCompactHeader);
    }

    // 设置标志位, 是否应答通话
    public void setCallAccepted(boolean bAccept) {
        mJniProxy.yymedia_set_call_accepted(bAccept);
    }

    public void pauseMediaFromServer(int nPauseExceptId, int nPauseType, int[] lstPauseExcept, int[] lstPauseExceptType) {
        mJniProxy.yymedia_pause_media_from_server(nPauseExceptId, nPauseType, lstPauseExcept, lstPauseExceptType);
    }

    public void resumeMediaFromServer(int nResumeExceptId, int nResumeType, int[] lstResumeExcept, int[] lstResumeExceptType) {
        mJniProxy.yymedia_resume_media_from_server(nResumeExceptId, nResumeType, lstResumeExcept, lstResumeExceptType);
    }

    public void mutePlayer(boolean bMuted) {
        mJniProxy.yymedia_mute_player(bMuted);
    }

    public void pauseMedia() {
        mJniProxy.yymedia_pause_media();
    }

    public void resumeMedia() {
        mJniProxy.yymedia_resume_media();
    }

    // 开启或关闭自动增益
    public void enableAGC(boolean enable, int nVolMax) {
        // Only the enable flag is applied through AudioProcessConfig.
        AudioProcessConfig.enableAGC(enable);
    }

    public void enableReverb(boolean bEnable) {
        mJniProxy.yymedia_enable_reverb(bEnable);
    }

    // 设置音量大小
    public void setVolLevel(int nVol) {
        mJniProxy.yymedia_set_volume_level(nVol);
    }

    /**
     * Runs on the Daemon looper after the delay; it reads the voice-call stream volume, whereas
     * adjustSystemVol reads the stream chosen by AudioDeviceManager.
     */
    private Runnable changeSystemVolTask = new Runnable() {
        public void run() {
            // The service may have been unbound by the time the delayed task runs.
            if (mService != null) {
                AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
                int nSysVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                AudioParams paramsInst = AudioParams.inst();
                if (null != paramsInst) {
                    paramsInst.changeSystemVol(nSysVol);
                }
            }
        }
    };

    // 调节系统音量
    public void changeSystemVol(int nSysVol) {
        // The argument is not used; the task reads the real volume itself. Nothing is posted
        // before the first 901 since the last connect.
        if (mHandler != null && mLoginedOnce) {
            // 延迟设置系统音量
            mHandler.removeCallbacks(changeSystemVolTask);
            // Together with the removal above, this debounces: three calls within 500 ms lead to a
            // single read 500 ms after the last call.
            mHandler.postDelayed(changeSystemVolTask, DELAY_SYSTEM_VOLUMN_CHANGE);
        }
    }

    /**
     * Returns the extra adjustment computed by AudioParams from the current and maximum stream
     * volume; returns 0 when unbound or when AudioParams is absent.
     */
    public int adjustSystemVol(boolean bVolumeUp, boolean bAlwaysAdjust) {
        int nSysVolMax = 0;
        int nSysVol = 0;

        int nExtraVolAdjust = 0;
        if (mService != null) {
            AudioDeviceManager inst = AudioDeviceManager.instance();
            AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

            nSysVol = am.getStreamVolume(inst.getVolumeStream());
            nSysVolMax = am.getStreamMaxVolume(inst.getVolumeStream());

            AudioParams paramsInst = AudioParams.inst();
            if (null != paramsInst) {
                nExtraVolAdjust = paramsInst.adjustVolume(nSysVol, nSysVolMax, bVolumeUp, bAlwaysAdjust);
            }
        }

        return nExtraVolAdjust;
    }

    // 以百分比的形式获取增强音量范围
    public int getExtraVolPercentage() {
        AudioParams paramsInst = AudioParams.inst();
        // Integer percentage that truncates, e.g. extra 3 of max 7 gives 300/7 = 42.
        // AudioParams.inst() must be non-null and the max must be non-zero.
        return ((paramsInst.getExtraVol() * 100) / paramsInst.getExtraVolMax());
    }

    // 以百分比的形式返回系统音量范围
    public int getSysVolPercentage() {
        int nSysVolMax = 0;
        int nSysVol = 0;

        if (mService != null) {
            AudioDeviceManager inst = AudioDeviceManager.instance();
            AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

            nSysVol = am.getStreamVolume(inst.getVolumeStream());
            nSysVolMax = am.getStreamMaxVolume(inst.getVolumeStream());

            // Truncating integer percent, e.g. volume 5 of max 15 gives 33.
            return (nSysVol * 100) / nSysVolMax;
        }

        return 0;
    }

    public void enableSendDoubleVoice(boolean bEnabled) {
        mJniProxy.yymedia_enable_send_double_voice(bEnabled);
    }

    public void enableYYCallAudioRS(boolean bEnable) {
        mJniProxy.yymedia_enable_app_rs(bEnable);
    }

    // 开启或关闭发快速包
    public void enableSupportFastMode(boolean bEnable) {
        mJniProxy.yymedia_enable_support_fast_mode(bEnable);
    }

    // 是否处于发快速包状态
    public boolean isFastModeEnable() {
        return mJniProxy.yymedia_is_fast_mode_enable();
    }

    public void getFastStat(int[] counters) {
        mJniProxy.yymedia_get_fast_stat(counters);
    }

    public void enableNewRS(boolean bEnable) {
        mJniProxy.yymedia_enable_new_rs(bEnable);
    }

    public void enableVoipCall(boolean bEnable) {
        mJniProxy.yymedia_enable_voip_call(bEnable);
    }

    public void enableAudioLoop(boolean bEnable) {
        mJniProxy.yymedia_enable_audio_loop(bEnable);
    }

    public void enableMultiFrameSwitch(boolean bEnable) {
        mJniProxy.yymedia_enable_multiframe_switch(bEnable);
    }

    public void enableCongAvoid(boolean bEnable) {
        mJniProxy.yymedia_enable_app_cong_avoid(bEnable);
    }

    public void setPlayerMaxCount(int nPlayerCount) {
        mJniProxy.yymedia_set_max_player_count(nPlayerCount);
    }

    // 播放铃声
    public void playRingtone(byte[] vRingtone, boolean bLoop) {
        mJniProxy.yymedia_play_ringtone(vRingtone, bLoop);
    }

    // 停止播放铃声
    public void stopPlayRingtone() {
        mJniProxy.yymedia_stop_play_ringtone();
    }

    // 加入dtmf事件
    public void addDtmfEvent(byte bEventId) {
        mJniProxy.yymedia_add_dtmf_event(bEventId);
    }

    public void prepare(final int nUid, final int nLastSid, final int nTopSid, final byte[] vToken, final int nTokenTs, final int nTokenKeyVer, final byte nNetType) {
        // Only records the values; nothing reaches native code until networkOP runs with 305. The
        // token array is stored by reference.
        mLoginInfo = new LoginInfo();
        mLoginInfo.uid = nUid;
        mLoginInfo.sid = nLastSid;
        mLoginInfo.subSid = nTopSid;
        mLoginInfo.cookie = vToken;
        mLoginInfo.timestamp = nTokenTs;
        mLoginInfo.cookieKeyVer = nTokenKeyVer;
        mLoginInfo.netType = nNetType;
    }

    private short[] listToShortHelper(final List<Integer> lstPorts) {
        short[] shortPorts = new short[lstPorts.size()];
        int index = 0;
        for (Integer port : lstPorts) {
            // Narrowing to short keeps the low 16 bits, so a port above 32767 becomes negative
            // (40000 becomes -25536) while keeping the same bit pattern.
            shortPorts[index++] = (short) (port.intValue());
        }

        return shortPorts;
    }

    public void networkOP(int networkOP, final List<IPInfo> lstIPInfo) {
        if (mLoginInfo != null) {
            // Three parallel arrays, indexed by server position; an empty list yields empty arrays
            // that are still forwarded.
            int ips[] = new int[lstIPInfo.size()];
            short[][] tcpports = new short[lstIPInfo.size()][];
            short[][] udpports = new short[lstIPInfo.size()][];
            // get all server ips and tcp/udp port
            int index = 0;
            for (IPInfo ipinfo : lstIPInfo) {
                ips[index] = ipinfo.getIP();
                tcpports[index] = listToShortHelper(ipinfo.getTcpPorts());
                udpports[index] = listToShortHelper(ipinfo.getUdpPorts());

                index++;
            }
            // 301 replaces only the server list; 305 performs a full native prepare with the
            // stored login data plus the servers; other codes are only logged, after the arrays
            // have been built.
            switch (networkOP) {
                // 重新获取媒体服务器地址
                case 301:
                    mJniProxy.yymedia_update_ms(ips, tcpports, udpports);

                    Log.e(TAG, "[yyservice]reget media server addr result:" + lstIPInfo);
                    break;
                // 网络状态变化
                case 305:
                    mJniProxy.yymedia_prepare(mLoginInfo.uid, mLoginInfo.sid, mLoginInfo.subSid, mLoginInfo.cookie, mLoginInfo.timestamp, mLoginInfo.cookieKeyVer, mLoginInfo.netType,
                        ips, tcpports, udpports);
                    Log.e(TAG, "[yyservice]reset media server addr:" + lstIPInfo.size());

                    break;
                default:
                    Log.w(TAG, "[YYMediaService]unknown network OP:" + networkOP);
                    break;
            }
        } else {
            Log.e(TAG, "no available loginfo.");
        }
    }

    public void startMedia() {
        // AudioParams.inst() is dereferenced here without the null check used elsewhere.
        AudioParams.inst().loadParams();

        if (mNetStateListener != null) {
            mNetStateListener.start();
        }

        // A new statistics object is created on each start; stopMedia only clears its running flag
        // and does not remove it from the handler queue.
        mCpuMemoryStatistcs = new CPUMemoryStatistics(mHandler);
        // 开启cpu和内存统计
        mHandler.postDelayed(mCpuMemoryStatistcs, CPUUSAGE_INTERVAL);

        // The stereo and peer-alive settings are pushed before yymedia_start so the native engine
        // starts with them in effect.
        mJniProxy.yymedia_set_use_stereo_player(SdkEnvironment.CONFIG.audioUseStereo);

        mJniProxy.yymedia_enable_peer_alive_check(SdkConfig.instance().isPeerAliveEnabled(), SdkConfig.instance().getPeerAliveThreshold());

        mJniProxy.yymedia_start();
    }

    public void stopMedia() {
        if (mNetStateListener != null) {
            mNetStateListener.stop();
        }

        if (mCpuMemoryStatistcs != null) {
            // Stopped only through its flag; the getter below keeps returning this instance
            // afterwards.
            mCpuMemoryStatistcs.setRunningFlag(false);
        }

        mJniProxy.yymedia_stop();
    }

    public void connect() {
        // Reset so that the first 901 after this connect triggers a volume sync again.
        mLoginedOnce = false;
        mJniProxy.yymedia_connect();
    }

    public void disconnect() {
        // Audio parameters are saved before the native disconnect.
        AudioParams.inst().storeAudioParams();

        mLoginedOnce = false;

        mJniProxy.yymedia_disconnect();
    }

    public void joinChannel(int nLastSid, int nTopSid, int nChannelToken, final List<IPInfo> LstMs) {
        // Same per-server conversion as networkOP, but this method does not require prior login
        // data.
        int ips[] = new int[LstMs.size()];
        short[][] tcpports = new short[LstMs.size()][];
        short[][] udpports = new short[LstMs.size()][];
        // get all server ips
        int index = 0;
        for (IPInfo ipinfo : LstMs) {
            ips[index] = ipinfo.getIP();
            // convert the port list
            tcpports[index] = listToShortHelper(ipinfo.getTcpPorts());
            udpports[index] = listToShortHelper(ipinfo.getUdpPorts());

            index++;
        }

        mJniProxy.yymedia_join_channel(nLastSid, nTopSid, nChannelToken, ips, tcpports, udpports);
    }

    public void leaveChannel() {
        mJniProxy.yymedia_leave_channel();
    }

    public void startRecord() {
        mJniProxy.yymedia_start_capture();
    }

    public void stopRecord() {
        mJniProxy.yymedia_stop_capture();
    }

    public void startKaraoke(String strFilePath) {
        mJniProxy.yymedia_start_karaoke(strFilePath);
    }

    public void stopKaraoke() {
        mJniProxy.yymedia_stop_karaoke();
    }

    public void pauseKaraoke() {
        mJniProxy.yymedia_pause_karaoke();
    }

    public void resumeKaraoke() {
        mJniProxy.yymedia_resume_karaoke();
    }

    public int getKaraokeFileDuration() {
        return mJniProxy.yymedia_get_karaoke_file_duration();
    }

    public int getKaraokeCurrentPlayPosition() {
        return mJniProxy.yymedia_get_karaoke_current_play_position();
    }

    public int setKaraokeCurrentPlayPosition(int nMilliSecond) {
        return mJniProxy.yymedia_set_karaoke_current_play_position(nMilliSecond);
    }

    public void setKaraokeVolume(int nVol) {
        mJniProxy.yymedia_set_karaoke_volume(nVol);
    }

    public int getKaraokeVolume() {
        return mJniProxy.yymedia_get_karaoke_volume();
    }

    public void setMicVolume(int nVol) {
        mJniProxy.yymedia_set_mic_volume(nVol);
    }

    public int getMicVolume() {
        return mJniProxy.yymedia_get_mic_volume();
    }

    public int getMicMinVolume() {
        return mJniProxy.yymedia_get_mic_min_volume();
    }

    public int getMicMaxVolume() {
        return mJniProxy.yymedia_get_mic_max_volume();
    }

    public int getKaraokeMinVolume() {
        return mJniProxy.yymedia_get_karaoke_min_volume();
    }

    public int getKaraokeMaxVolume() {
        return mJniProxy.yymedia_get_karaoke_max_volume();
    }

    public void addKaraokeSoundEffect(final String strFilePath) {
        mJniProxy.yymedia_add_karaoke_sound_effect(strFilePath);
    }

    public void playSoundEffectFile(String strFilePath) {
        mJniProxy.yymedia_play_sound_effect_file(strFilePath);
    }

    public void stopStatistics() {
        mJniProxy.yymedia_stop_statistics();
    }

    // 更新用户网络
    public void updatePeersNetworkType(int myNetworkType, int hisNetworkType) {
        mJniProxy.yymedia_update_peers_network_type(myNetworkType, hisNetworkType);
    }

    public void updateLocalIp(int localIp) {
        mJniProxy.yymedia_update_localIp(localIp);
    }

    public int getRTT() {
        return mJniProxy.yymedia_get_rtt();
    }

    public int getRTTMS() {
        return mJniProxy.yymedia_get_rttMs();
    }

    public int getRTTRS() {
        return mJniProxy.yymedia_get_rttRs();
    }

    public void getAudioPlayStat(int[] info) {
        mJniProxy.yymedia_get_audio_play_stat(info);
    }

    public void getAudioSendStat(int[] info) {
        mJniProxy.yymedia_get_audio_send_stat(info);
    }

    public int getMissingRate() {
        return mJniProxy.yymedia_get_play_loss_rate();
    }

    public int getBytesRead() {
        return mJniProxy.yymedia_get_bytes_read();
    }

    public int getBytesWrite() {
        return mJniProxy.yymedia_get_bytes_write();
    }

    public int getBytesReadPerSecond() {
        return mJniProxy.yymedia_get_bytes_read_per_second();
    }

    public int getBytesWritePerSecond() {
        return mJniProxy.yymedia_get_bytes_write_per_second();
    }

    public long getTotalBytesRead() {
        return mJniProxy.yymedia_get_total_bytes_read();
    }

    public long getTotalBytesWrite() {
        return mJniProxy.yymedia_get_total_bytes_write();
    }

    public int getVoiceBrokenTime() {
        return mJniProxy.yymedia_get_voice_broken_time();
    }

    public int getVoiceBrokenCount() {
        return mJniProxy.yymedia_get_voice_broken_count();
    }

    public boolean isInP2pMode() {
        return mJniProxy.yymedia_is_in_p2p_mode();
    }

    public boolean isAudioRSEnable() {
        return mJniProxy.yymedia_is_rs_enable();
    }

    public void setDebugMode(boolean bEnable) {
        mJniProxy.yymedia_set_debug_mode(bEnable);
    }

    public void setOnMicStatus(boolean bOnMic) {
        // On mic selects jitter mode 0, off mic selects 1.
        mJniProxy.yymedia_set_jitter_mode(bOnMic ? 0 : 1);
    }

    public void setStatEventListener(YYMedia.StatEventListener listener) {
        mJniProxy.setStatEventListener(listener);
    }

    public int getAudioStatByType(int audioStatistics) {
        return mJniProxy.yymedia_get_statistics_data_by_type(audioStatistics);
    }

    public CPUMemoryStatistics getStatistics() {
        // Null until startMedia runs for the first time.
        return mCpuMemoryStatistcs;
    }

    /**
     * Written only by setBufferSize.
     */
    private int mInitDelay = 0;
    private int mCapacity = 0;
    /**
     * True from the first 901 status after a connect until the next connect or disconnect;
     * changeSystemVol posts only while this is true.
     */
    private boolean mLoginedOnce = false;
}
