/*
 * Works out audio settings for calls on the current device. Each static query reads fields of
 * SdkEnvironment.CONFIG and tables keyed by the exact Build.MODEL string, and where a query uses
 * both, it checks the config fields first. The static block fills the tables once, when the class
 * loads. All the tables are public and mutable, so other code can add entries. The flag
 * localSetUseStreamMusic is shared by the three stream-music queries, and packed per-device values
 * use two bits for each device id.
 */
package com.lorlator.mobile.audio;

import android.os.Build;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 这里是用来存储指定的手机型号特殊配置
 * 
 */
public class ModelAudioProfiles {
	private static final String TAG = "ModelAudioProfiles";

	// ////// For AudioManager.setMode
	//通话过程中模式设置为哪种

	public static final HashSet<String> MODELS_CALL_MODE_IN_CALL = new HashSet<String>();

    //呼叫进来时的播放模式设置
	public static final HashSet<String> MODELS_RING_MODE_IN_CALL = new HashSet<String>();

    //通话过程中要使用MODE_IN_COMMUNICATION的机型列表
	public static final HashSet<String> MODELS_MODE_IN_COMMUNICATION = new HashSet<String>();
    //AudioManager.setMode过程中模式设置为MODE_NORMAL的机型列表
	public static final HashSet<String> MODELS_MODE_NORMAL = new HashSet<String>();

	// ////// AudioTrack
    //使用外放的StreamMusic
	public static final HashSet<String> MODELS_SPEAKER_STREAM_MUSIC = new HashSet<String>();
    //外放不使用StreamMusic
	public static final HashSet<String> MODELS_SPEAKER_NO_STREAM_MUSIC = new HashSet<String>();
    //耳机使用StreamMusic的机型列表
	public static final HashSet<String> MODELS_HEADPHONE_STREAM_MUSIC = new HashSet<String>();
    //AudioTrack需要使用Stereo的机型列表
	public static final HashSet<String> MODELS_CHANNEL_STEREO = new HashSet<String>();
    //AudioTrack不能使用Stereo的机型列表
	public static final HashSet<String> MODELS_CHANNEL_MONO = new HashSet<String>();

	// ////// AudioRecord
	public static final HashSet<String> MODELS_MIC_VOICE_COMMUNICATION = new HashSet<String>();
	public static final HashSet<String> MODELS_MIC_VOICE_CALL = new HashSet<String>();

    // ////// 铃音声音需要从扬声器播放
    public static final HashSet<String> MODELS_RING_SPEAKERPHONE_ON = new HashSet<String>();

    //在AudioTrack启动之后需要reset recorder的机型列表
    public static final HashSet<String> MODELS_RESET_RECORDER_ON_AUDIOTRACK_UP = new HashSet<String>();

    //打开音频流量整形的机型
    public static final HashSet<String> MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER = new HashSet<String>();

    /**
     * The values are packed the same way as the config fields that getRecorderChannelIdx and
     * getAudioRecordMicConfig read: two bits per device id.
     */
    public static final HashMap<String, Integer> MODELS_RECORD_CHANNEL_CONFIG = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> MODELS_RECORD_MIC_TYPE = new HashMap<String, Integer>();

	static {
		// ////// For AudioManager.setMode
		
		//通话过程中模式设置为MODE_IN_CALL

		//酷派 9976A
		MODELS_CALL_MODE_IN_CALL.add("Coolpad 9976A");
		// A model string may appear in several tables, and each table is read only by its own
		// query.
		MODELS_CALL_MODE_IN_CALL.add("HS-EG939");
		MODELS_CALL_MODE_IN_CALL.add("SCH-N719");

		MODELS_SPEAKER_NO_STREAM_MUSIC.add("GT-I9152");

		MODELS_SPEAKER_STREAM_MUSIC.add("vivo X1S");
		MODELS_SPEAKER_STREAM_MUSIC.add("HM NOTE 1W");
		MODELS_SPEAKER_STREAM_MUSIC.add("vivo X1St");
		
		// ////// AudioTrack声道

		//华为P6
		MODELS_CHANNEL_STEREO.add("HUAWEI P6-U06");
		MODELS_CHANNEL_STEREO.add("Y300");
		MODELS_CHANNEL_STEREO.add("HS-EG939");
		MODELS_CHANNEL_MONO.add("HUAWEI MT1");

		MODELS_RING_MODE_IN_CALL.add("Coolpad 9976A");
		MODELS_RING_MODE_IN_CALL.add("SCH-N719");

        // 需要打开音频流量控制的手机
        MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER.add("Coolpad 8076");

        MODELS_RING_SPEAKERPHONE_ON.add("Coolpad 9976A");
	}

    /**
     * When this is true, the speaker, earphone and headset queries return true, unless
     * audioTrackDoNotUseStreamMusic is set or the speaker query has already been decided by its
     * config digit. For the speaker, this flag also overrides both speaker model tables.
     */
    public static boolean localSetUseStreamMusic = false;

	public static boolean isHuaWeiPhone() {
		// The substring match is case-sensitive. The vivo and Coolpad checks below test
		// Build.MODEL instead of MANUFACTURER.
		return Build.MANUFACTURER.contains("HUAWEI");
	}

	public static boolean isSamSungPhone() {
		return Build.MANUFACTURER.contains("SAMSUNG");
	}
	
	public static boolean isVivoPhone() {
		return Build.MODEL.contains("vivo");
	}
	
	public static boolean isCoolpadPhone()
	{
		return Build.MODEL.contains("Coolpad");
	}

	public static boolean useModeInCall() {
		boolean ret = false;

        // A config value of 2 selects MODE_IN_CALL here, and a value of 1 selects
        // MODE_IN_COMMUNICATION in useModeInCommunication. MODELS_MODE_NORMAL blocks only the
        // config route; the hard-coded list applies regardless.
        if (SdkEnvironment.CONFIG.audioUseModeInCall == 2 && !MODELS_MODE_NORMAL.contains(Build.MODEL)) {
            Log.v(TAG, "Server config audioUseModeInCall");
            ret = true;
        } else if (MODELS_CALL_MODE_IN_CALL.contains(Build.MODEL)) {
            Log.wtf(TAG, "Local hard code use MODE_IN_CALL in calling");
            ret = true;
        }

		return ret;
	}

    public static boolean useModeInCallDuringRing() {
        boolean ret = false;

        if (MODELS_RING_MODE_IN_CALL.contains(Build.MODEL)) {
            Log.v(TAG, "Local hard code use MODE_IN_CALL in ringing");
            ret = true;
        }

        return ret;
    }

	public static boolean useModeInCommunication() {
		// This is an OR, so a model in MODELS_MODE_IN_COMMUNICATION gets true even when the config
		// value is not 1.
		return ((SdkEnvironment.CONFIG.audioUseModeInCall == 1 && !MODELS_MODE_NORMAL.contains(Build.MODEL)) || MODELS_MODE_IN_COMMUNICATION.contains(Build.MODEL));
	}

	public static boolean useChannelStereo() {
		boolean ret = false;

		// Order of precedence: the server veto, then the server enable, then the mono table, then
		// the stereo table. The empty mono branch makes a mono listing win over a stereo listing
		// for the same model.
		if (SdkEnvironment.CONFIG.audioDoNotUseStereo) {
			Log.v(TAG, "Server config audioDoNotUseStereo");
		} else if (SdkEnvironment.CONFIG.audioUseStereo) {
			Log.v(TAG, "Server config audioUseStereo");
			ret = true;
		} else if (MODELS_CHANNEL_MONO.contains(Build.MODEL)) {
		} else if (MODELS_CHANNEL_STEREO.contains(Build.MODEL)) {
			Log.v(TAG, "Local hard code use Stereo");
			ret = true;
		}

		return ret;
	}

	public static boolean speakerUseStreamMusic() {
		boolean ret = false;

		if (SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic) {
		} else if (SdkEnvironment.CONFIG.audioTrackUseStreamMusic % 10 == 1) {
			ret = true;
		} else if (localSetUseStreamMusic) {
			ret = true;
		} else if (MODELS_SPEAKER_NO_STREAM_MUSIC.contains(Build.MODEL)) {
		} else if (MODELS_SPEAKER_STREAM_MUSIC.contains(Build.MODEL)) {
			ret = true;
		}

		return ret;
	}

	public static boolean earphoneUseStreamMusic() {
		boolean ret = false;

		if (SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic) {
		} else if (SdkEnvironment.CONFIG.audioTrackUseStreamMusic / 10 % 10 == 1) {
			ret = true;
		} else if (localSetUseStreamMusic) {
			ret = true;
		}

		return ret;
	}

	public static boolean headsetUseStreamMusic() {
		boolean ret = false;

		if (SdkEnvironment.CONFIG.audioTrackDoNotUseStreamMusic) {
		} else if (SdkEnvironment.CONFIG.audioTrackUseStreamMusic / 100 % 10 == 1) {
			ret = true;
		} else if (localSetUseStreamMusic) {
			ret = true;
		}

		return ret;
	}

	public static boolean useSpeakerPhoneWhenRinging() {
        // 铃声使用扬声器播放
        return MODELS_RING_SPEAKERPHONE_ON.contains(Build.MODEL);
	}

    public static boolean shouldResetRecorderOnAudioTrackUp() {
        // 在AudioTrack启动之后reset recorder
        boolean ret = false;

        // A config value of true overrides the model table; a config value of false still allows
        // the table to return true.
        if (SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp) {
            Log.d(TAG, "Server/Local profile configs to reset recorder when AudioTrack starts");
            ret = true;
        } else if (MODELS_RESET_RECORDER_ON_AUDIOTRACK_UP.contains(Build.MODEL)) {
            Log.d(TAG, "Hardcode  to reset recorder when AudioTrack starts");
            ret = true;
        }

        return ret;
    }

	@Deprecated
	public static boolean micUseVoiceCall() {
		return SdkEnvironment.CONFIG.audioUseVoiceCall || MODELS_MIC_VOICE_CALL.contains(Build.MODEL);
	}

	@Deprecated
	public static boolean micUseVoiceCommunication() {
		return SdkEnvironment.CONFIG.audioUseVoiceComm || MODELS_MIC_VOICE_COMMUNICATION.contains(Build.MODEL);
	}

	public static boolean isAudioEnableTrafficShaper() {
		// Decided by the model table alone; no config field is consulted.
		return MODELS_AUDIO_ENABLE_TRAFFIC_SHAPER.contains(Build.MODEL);
	}

    static public int getRecorderChannelIdx(int deviceId)
    {
        int ret = 0;
        int recordChannelConfig = 0;
        // Zero means the config is unset, so the model map is consulted next. If neither has a
        // value, the method returns 0 before the switch.
        if (SdkEnvironment.CONFIG.audioRecordChannelConfig != 0) {
            recordChannelConfig = SdkEnvironment.CONFIG.audioRecordChannelConfig;
        } else if (MODELS_RECORD_CHANNEL_CONFIG.containsKey(Build.MODEL)) {
            recordChannelConfig = MODELS_RECORD_CHANNEL_CONFIG.get(Build.MODEL);
        } else {
            return ret;
        }

        // 每种设备占两位
        switch (deviceId) {
        // Example with config 0x24 (binary 100100): device 0 gives 0, devices 1 and 3 give
        // (0x4)>>>2=1, and device 2 gives (0x20)>>>4=2. Any other id falls to the default and
        // returns 0.
        case 0:
            ret = recordChannelConfig & 3;
            break;
        case 1:
        case 3:
            ret = (recordChannelConfig & 0xc) >>> 2;
            break;
        case 2:
            ret = (recordChannelConfig & 0x30) >>> 4;
            break;
        default:
            break;
        }

        return ret;
    }

	static public int getAudioRecordMicConfig(int deviceId) {
		int ret = 0;

		// If both flags are set, this only logs. The voice-call branch below still wins and
		// returns 2.
		if (SdkEnvironment.CONFIG.audioUseVoiceCall && SdkEnvironment.CONFIG.audioUseVoiceComm) {
            Log.e("AudioDeviceManager", "Error! Both micType VoiceCall and VoiceComm are configured!, server and local configs conflict");
		}
		//先使用服务端音频配置
		if (SdkEnvironment.CONFIG.audioUseVoiceCall) {
			Log.v(TAG, "Config AudioRecord use Voice_Call as micType in old fashion(before 20150131)");
            ret = 2;
		} else if (SdkEnvironment.CONFIG.audioUseVoiceComm) {
			Log.v(TAG, "Config AudioRecord use Voice_Comm as micType in old fashion(before 20150131)");
            ret = 3;
        } else if (SdkEnvironment.CONFIG.audioRecordMicType != 0) {
            // The byte is sign-extended when masked, but the masks keep only the low six bits, so
            // negative values decode the same way. The log masks with 0xff so the hex prints
            // unsigned.
            byte micType = SdkEnvironment.CONFIG.audioRecordMicType;
            Log.v(TAG, "Config AudioRecord use micType " + ("0x" + Integer.toHexString((int) SdkEnvironment.CONFIG.audioRecordMicType & 0xff)));

            switch (deviceId) {
            case 0:
                ret = micType & 3;
                break;
            case 1:
            case 3:
                ret = (micType & 0xc) >>> 2;
                break;
            case 2:
                ret = (micType & 0x30) >>> 4;
                break;
            default:
                ret = 0;
                break;
            }
		// 然后使用本地音频配置
		} else if (MODELS_MIC_VOICE_CALL.contains(Build.MODEL)) {
			// The hard-coded model tables are reached only when no config mic setting is present.
			// They use the same return values, 2 and 3, as the config flags.
			Log.v(TAG, "Hardcode model " + Build.MODEL + " use micType Voice_Call in old fashion(before 20150131)");
			ret = 2;
		} else if (MODELS_MIC_VOICE_COMMUNICATION.contains(Build.MODEL)) {
			Log.v(TAG, "Hardcode model " + Build.MODEL + " use micType Voice_Comm in old fashion(before 20150131)");
			ret = 3;
		} else if (MODELS_RECORD_MIC_TYPE.containsKey(Build.MODEL)) {
			// The map value uses the same two-bits-per-device layout as audioRecordMicType.
			int micType = MODELS_RECORD_MIC_TYPE.get(Build.MODEL);
			Log.v(TAG, "Hardcode model " + Build.MODEL + " use micType " + micType);

			switch (deviceId) {
			case 0:
				ret = micType & 3;
				break;
			case 1:
			case 3:
				ret = (micType & 0xc) >>> 2;
				break;
			case 2:
				ret = (micType & 0x30) >>> 4;
				break;
			default:
				ret = 0;
				break;
			}
		}
		return ret;
	}

    public static boolean useOpenslRecord() {
        return SdkEnvironment.CONFIG.useOpenslRecord > 0;
    }

    public static int[] getOpenslRecordParams() {
        // Element 0 is the sample rate in Hz, element 1 the minimum buffer, element 2 the ring
        // buffer, and element 3 the recording preset.
        int[] ret = new int[4];

        // sample rate
        int sampleRate = SdkEnvironment.CONFIG.openslRecordSampleRateInKHz * 1000;
        switch (sampleRate) {
        case 8000:
        case 16000:
        case 48000:
            break;
        case 11000:
        case 22000:
        case 44000:
            // The 11, 22 and 44 kHz settings are nudged to standard rates: for example,
            // 44000+44000/440=44100, and 11000 becomes 11025. Any other value, including 0,
            // becomes 16000.
            sampleRate = sampleRate + sampleRate / 440;
            break;
        default:
            sampleRate = 16000;
            break;
        }
        ret[0] = sampleRate;

        // minBufSize
        int minBufSize = SdkEnvironment.CONFIG.openslRecordMinBufSizeIn10ms;
        // Values outside 1..39 fall back to 4.
        if (minBufSize <= 0 || minBufSize >= 40) {
            minBufSize = 4;
        }
        // Example: 4 gives 4+(5/2)*20=4+40=44, and 3 gives 3+2*20=43.
        minBufSize = minBufSize + (minBufSize + 1) / 2 * 20;
        ret[1] = minBufSize;

        // ringBufferSize
        int ringBufferSize = SdkEnvironment.CONFIG.openslRecordRingBufSizeIn10ms;
        // The ring size is compared with the already-converted minBufSize. With the default
        // minBufSize of 44, any configured value below 44 or at least 99 becomes 88.
        if (ringBufferSize < minBufSize || ringBufferSize >= 99) {
            ringBufferSize = minBufSize * 2;
        }
        // Odd values round up to even before scaling by 20: 88 gives 44*20=880, and 61 gives
        // 31*20=620.
        ringBufferSize = ((ringBufferSize + 1) / 2) * 20;
        ret[2] = ringBufferSize;

        // recording preset
        int preset = SdkEnvironment.CONFIG.openslRecordSource;
        // Only presets 1, 2 and 4 pass through; anything else becomes 1.
        switch (preset) {
        case 1:
        case 2:
        case 4:
            break;
        default:
            preset = 1;
            break;
        }
        ret[3] = preset;

        return ret;
    }

}
