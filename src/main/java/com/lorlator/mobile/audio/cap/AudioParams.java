/*
 * Holds the voice engine's tuning values in one fixed-size int array indexed by named constants,
 * and passes it to native code: setAudioParams after recording which indices changed,
 * getAudioParams to read values back. init() builds the singleton and seeds per-device presets.
 * loadParams then restores saved echo delay, gain and buffer values from the LorlaTorData store
 * and pushes every entry. storeAudioParams reads native values back and folds them into running
 * averages in the store. Volume, speaker type, route and server values each go through
 * synchronized methods that reset the changed-index list, mark entries and push; a nested class
 * packs player and recorder timing gaps into one int for a static query.
 */
package com.lorlator.mobile.audio.cap;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.ModelAudioProfiles;
import com.lorlator.mobile.audio.LorlaTorData;
import com.lorlator.mobile.audio.LorlaTorDataVolInfo;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Every member other than the static helpers works on the single instance created by init(); the
 * index constants below are positions in params and must match the order of its initializer.
 */
public class AudioParams {

    private static final String TAG = "yy-audio";

    /**
     * Column indices into each row of modeConfig.
     */
    private static final int NS = 0;
    private static final int VAD = 1;
    private static final int NLP = 2;

    // 0   : AECM
    // 1   : AEC
    public static final int AECTYPE_WEBRTC_AECM = 0;
    public static final int AECTYPE_WEBRTC_AEC = 1;

    // 0 = use webrc aecm, 1 = use webrtc aec. see above
    private final int AEC_MODE = 0;

    // system delay, -1 indicates not preset, > 0 indicates preset delay
    // in ms.
    public static final int SYS_DELAY = 1;

    /**
     * From here on, each private int constant is a slot number in params, not a value; the comment
     * beside each initializer entry in params names its slot.
     */
    private final int OPENSL_SYS_DELAY = 2;

    /**
     * Read by the two save routines and written to the store as the last error code reported for
     * echo cancellation.
     */
    private final int ERR_CODE = 3;

    // volumn info
    private final int VOLUMN_INFO_ARRAY_LEN = 4;

    // initial AGC mic level for the earpiece.
    private final int AGC_MIC_LEVEL_EARPIECE = 5;

    /**
     * setParamsFromIndex only stores a new value for this slot while the current value lies in
     * 16..192; the default 64 is inside that range.
     */
    public static final int FAR_VOLUME_GAIN = 6;
    private final int SPEECH_AMP_EARPIECE = 7;
    private final int SPEECH_AMP_LOUDER = 8;

    // comfort noise level in dB.
    public static final int COMFORT_NOISE_DB = 9;

    // near mic input boost value given by the Java layer.
    private final int NEAR_MIC_IN_BOOST = 10;

    // 0 = regular earphone, 1 = loudspeaker
    public static final int EARPHONE = 0;
    public static final int LOUDSPEAKER = 1;
    /**
     * Holds EARPHONE (0) or LOUDSPEAKER (1), or -1 before any change; it is used directly as an
     * index into aecModeConfig and modeConfig.
     */
    private final int SPEAKER_TYPE = 11;

    // 0 = inner speaker, 1 = outer speaker, 2 = bluetooth sco, 3 = wired headset
    public static final int OUTROUTE_INNERSPEAKER = 0;
    public static final int OUTROUTE_OUTERSPEAKER = 1;
    public static final int OUTROUTE_BLUETOOTHSCO = 2;
    public static final int OUTROUTE_WIREDHEADSET = 3;
    /**
     * Takes one of the OUTROUTE_* values, or -1 until changeAudioOutRoute is first called.
     */
    private final int AUDIO_OUT_ROUTE = 12;

    // system set volume
    private final int SYSTEM_VOL = 13;

    // extra volume on top of the system volume
    private final int EXTRA_VOL = 14;
    public static final int EXTRA_VOL_MIN_VALUE = 0;
    public static final int EXTRA_VOL_MAX_VALUE = 4;
    /**
     * Upper bound for EXTRA_VOL in adjustVolume; the default 4 equals EXTRA_VOL_MAX_VALUE.
     */
    private final int EXTRA_VOL_MAX = 15;

    // noise suppression levels of the AGC and NS modules.
    private final int AGC_MODEL_STRESS = 16;
    private final int NS_MODEL_STRESS = 17;

    // far speaker output boost
    private final int FAR_SPEAKER_OUT_BOOST = 18;

    // combined volume of SYSTEM_VOL + EXTRA_VOL
    private final int COMBINED_VOL = 19;

    // Lowdelay play mode flag
    public static final int AUDIOTRACK_LOWDELAY_IN_MS = 20;
    /**
     * Low-delay values are only honoured in 1..100 ms; the delay code compares against the literal
     * 100 rather than this constant.
     */
    public static final int MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS = 100;

    // number of preset delayed data
    private final int DELAY_FAR_DATA_FOR_AEC = 21;

    // number of adm play block buffer
    public static final int ADM_PLAY_BLOCK_NUM = 22;
    public static final int ADM_RECORD_BLOCK_NUM = 23;
    public static final int DEFAULT_ADM_PLAY_BLOCK_NUM = 8;
    public static final int DEFAULT_ADM_RECORD_BLOCK_NUM = 8;

    // system suppress further
    public static final int AEC_SUPPRESS_FURTHER = 24;

    private final int HEADSET_NEAR_MIC_IN_BOOST = 25;
    private final int HEADSET_FAR_SPEAKER_OUT_BOOST = 26;
    private final int HEADSET_STATUS = 27;
    /**
     * setHeadsetStatus accepts only values from UNPREPARED (-1) through WITH_MIC (2).
     */
    public static final int HEADSETSTATUS_UNPREPARED = -1;
    public static final int HEADSETSTATUS_NO_HEADSET = 0;
    public static final int HEADSETSTATUS_WITHOUT_MIC = 1;
    public static final int HEADSETSTATUS_WITH_MIC = 2;

    /**
     * Set through setAudioTrackSampleRate and setDecoderOutputSampleRate; both default to 16000.
     */
    private final int AUDIOTRACK_SAMPLE_RATE = 28;
    private final int DECODER_OUTPUT_SAMPLERATE = 29;

    // Audio device manager command
    private final int AUDIO_DEVICE_COMMAND = 30;
    /**
     * Command bits for AUDIO_DEVICE_COMMAND; writeAudioDeviceCommand ORs each new command into the
     * pending value, so several can be pending at once.
     */
    public static final int AUDIO_DEVICE_COMMAND_FLUSH_PLAYERS = 1;
    public static final int AUDIO_DEVICE_COMMAND_RESET_OPENSL_PLAY = 2;
    public static final int AUDIO_DEVICE_COMMAND_RESET_AEC_FAR_QUEUE = 0x10;

    /**
     * The low nibble selects play-unit commands (1, 2) and the next nibble selects capture-unit
     * commands (0x10).
     */
    public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOPLAYUNIT = 0xf;
    public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOCAPUTREUNIT = 0xf0;

    // far filter compensation
    private final int FAR_FILTER_COMPENSATE = 31;

    /**
     * Filled either from the per-model preset table in the constructor or from
     * SdkEnvironment.CONFIG in loadOpenslParams; sizes are in bytes per the formula there.
     */
    private final int SET_OPENSL_ENABLE = 32;
    private final int SET_OPENSL_SAMPLE_RATE = 33;
    private final int SET_OPENSL_MIN_BUFFER_SIZE = 34;
    private final int SET_OPENSL_RING_BUFFER_SIZE = 35;
    private final int SET_OPENSL_AEC_DELAY = 36;

    // near filter compensation
    private final int NEAR_FILTER_COMPENSATE = 37;

    // earphone soft adjust volume
    private final int EARPHONE_VOLUME_SOFT_ADJUST = 38;

    // speaker soft adjust volume
    private final int SPEAKER_VOLUME_SOFT_ADJUST = 39;

    // preset recorder sample rate and channel number
    private final int RECORD_PARAMS = 40;

    // number of used params items
    private final int NUM_OF_PARAMS = 50;

    /**
     * Static and public: maps external integer keys to params slots, for example key 7 to slot 6
     * (FAR_VOLUME_GAIN) and key 113 to slot 20 (AUDIOTRACK_LOWDELAY_IN_MS); each construction
     * refills the same pairs.
     */
    public static final HashMap<Integer, Integer> mMap = new HashMap<Integer, Integer>();

    /**
     * Query codes handled by getIntParamFromJava; any other code returns the caller's err_value.
     */
    private static final int CGET_PLAY_BUFFER_JITTER = 1001;
    private static final int CGET_RECORD_BUFFER_JITTER = 1002;
    private static final int CGET_AUDIO_ENABLE_TRAFFIC_SHAPER = 1003;
    private static final int CGET_AUDIOTRACK_LOWDELAY_IN_MS = 1004;
    private static final int CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER = 1005;

    /**
     * Command codes handled by setIntParamToJava; any other code returns -1.
     */
    private static final int CSET_OPENSL_PLAY_STREAM_TYPE = 2001;
    private static final int CSET_OPENSL_PLAYING = 2002;

    /**
     * Used only for the AudioManager lookups of native sample rate and buffer size.
     */
    private Context mContext = null;
    private boolean useOpenslPlay = false;
    private boolean useOpenslRecord = false;
    /**
     * Allocated in loadRatio with twice the maximum volume level entries; saveRatio skips saving
     * while it is still null.
     */
    private int[] mVolumnInfoArray = null;

    /**
     * Holds one device's preset OpenSL playback values: sample rate, minimum and ring buffer
     * sizes, and echo delay.
     */
    private class OpenslParamEntry {
        int mSamplerate;
        int mMinBufferSize;
        int mRingBufferSize;
        int mAecDelay;
        OpenslParamEntry(int sampleRate, int minBufferSize, int ringBufferSize,
                         int aecDelay) {
            mSamplerate = sampleRate;
            mMinBufferSize = minBufferSize;
            mRingBufferSize = ringBufferSize;
            mAecDelay = aecDelay;

        }
    }
    /**
     * Keyed by the exact Build.MODEL string; the lookup is case-sensitive, so a model string
     * differing only in case gets no preset.
     */
    private static final HashMap<String, OpenslParamEntry> mPresetOpenslParamsMap = new HashMap<String, OpenslParamEntry>();

    /**
     * Set only by init(); every static entry point dereferences it, so init must run before
     * getIntParamFromJava is called.
     */
    private static AudioParams instance = null;

    /**
     * calculateAecMode runs after construction, so its CPU-based choice replaces the { 0, 0 }
     * default in aecModeConfig; loadParams may later replace it again from stored values.
     */
    public static void init(Context context) {
        instance = new AudioParams(context);
        instance.calculateAecMode();
        Log.i(TAG, "[AudioParams]## init & load ##");
    }

    /**
     * Logs when init() has not run but still returns null, so callers must handle that case.
     */
    public static AudioParams inst() {
        if (instance == null) {
            Log.e(TAG, "[AudioParams]inst():audio params is not inited!");
        }
        return instance;
    }

    /**
     * Used to pick models that force AECM on the loudspeaker in calculateAecMode.
     */
    public static final String mBuildModel = android.os.Build.MODEL;

    /**
     * Compared against Utils.getMaxCpuFreq() together with a single-CPU check; both must hold to
     * force AECM on CPU grounds.
     */
    private static final int MAX_CPU_FREQ_LIMIT = 900000;
    /**
     * Models listed here get AECM for the loudspeaker whatever the CPU check decided.
     */
    private static final HashSet<String> MODELS_AECM_LOUDSPEAKER = new HashSet<String>();
    static {
        MODELS_AECM_LOUDSPEAKER.add("Nexus 4");
    }

    /**
     * Fifty entries, one per slot up to NUM_OF_PARAMS; slot 0 (AEC_MODE) starts at 1 while
     * aecModeConfig may say 0, so the first changeSpeakerType sees a difference and pushes.
     */
    private int params[] = new int[] {
        1, // AEC_MODE
        -1, // SYS_DELAY
        -1, // OPENSL_SYS_DELAY
        0, // ERR_CODE
        0, // VOLUMN_INFO_ARRAY_LEN
        0x7f, // AGC_MIC_LEVEL_EARPIECE
        64, // FAR_VOLUME_GAIN
        0, // SPEECH_AMP_EARPIECE
        0, // SPEECH_AMP_LOUDER
        -66,  // COMFORT_NOISE_DB
        0x100, // NEAR_MIC_IN_BOOST
        -1, // SPEAKER_TYPE
        -1, // AUDIO_OUT_ROUTE
        -1, // SYSTEM_VOL
        0, // EXTRA_VOL
        4, // EXTRA_VOL_MAX
        -1, // AGC_MODEL_STRESS
        -1, // NS_MODEL_STRESS
        0x0100, // FAR_SPEAKER_OUT_BOOST
        -1, // COMBINED_VOL
        0, // lowdelay play mode flag: 0 for normal playing, >0 for lowdelay playing buffer in ms
        0, // number of delayed data
        8, // number of adm play block buffer
        8, // number of adm record block buffer
        0, // aec_suppress_further
        0, // HEADSET_NEAR_MIC_IN_BOOST
        0, // HEADSET_FAR_SPEAKER_OUT_BOOST
        HEADSETSTATUS_UNPREPARED, // HEADSET_STATUS
        16000, // AUDIOTRACK_SAMPLE_RATE
        16000, // DECODER_OUTPUT_SAMPLERATE
        0, // AUDIO_DEVICE_COMMAND
        0, // FAR_FILTER_COMPENSATE
        0, // SET_OPENSL_ENABLE
        0, // SET_OPENSL_SAMPLE_RATE
        0, // SET_OPENSL_MIN_BUFFER_SIZE
        0, // SET_OPENSL_RING_BUFFER_SIZE
        0, // SET_OPENSL_AEC_DELAY
        0, // NEAR_FILTER_COMPENSATE
        0, // EARPHONE_VOLUME_SOFT_ADJUST
        0, // SPEAKER_VOLUME_SOFT_ADJUST
        0x13E80, // RECORD_PARAMS: 16000 Hz, 1 channel
        0, 0, 0, 0, 0, 0, 0, 0, 0, // unused up to NUM_OF_PARAMS
    };

    /**
     * Entry k maps to params slot 16 + k, so these three keys cover AGC_MODEL_STRESS,
     * NS_MODEL_STRESS and FAR_SPEAKER_OUT_BOOST in that order.
     */
    private String[] defaultParamKeys = new String[] {
        "stored_agc_model_stress",
        "stored_ns_model_stress",
        "stored_far_speaker_out_boost",
    };

    /**
     * Slots marked since the last resetParamsFlag; its capacity is NUM_OF_PARAMS, so more than 50
     * marks without a reset would index past its end.
     */
    private int changedParamIndices[] = new int[NUM_OF_PARAMS];
    private int changedParamNum = 0;

    /**
     * Raw stored text, kept so saveDelay can log the previous value.
     */
    private String str_stored_sys_delay;
    /**
     * Parsed stored delay, or -1 when absent or unreadable; saveDelay uses it as the running
     * average to compare each new sample against.
     */
    private int i_stored_sys_delay;
    private String str_stored_opensl_sys_delay;
    private int i_stored_opensl_sys_delay;
    /**
     * Loads and saves the per-volume-level array handed to it in loadRatio and saveRatio.
     */
    private LorlaTorDataVolInfo mVolumnInfo = new LorlaTorDataVolInfo();

    // NS, VAD and NLP modes are held in these three variables.
    private int nsMode;
    private int vadMode;
    private int nlpMode;

    // Speaker mode configs. indexed by speaker type in android speak manager.
    // Value 0 : earphone, 1 : loudspeaker.
    private int modeConfig[][] = {
        { 2, 0, 1 },  // earphone: { NS, VAD, NLP }
        { 3, 3, 2 }   // loudspeaker: { NS, VAD, NLP }

    };

    // Indexed by speaker type. Value 0 : use AECM, 1 : use AEC
    private int aecModeConfig[] = { 0, 0 };

    /**
     * Echo delay before the low-delay playback amount is subtracted; -1 means unknown, and
     * clearLowDelaySetting restores SYS_DELAY from it.
     */
    private int normalizedInitAecDelay = -1;

    // Version stored in LorlaTorData to tell which delay statistics format is saved.
    private static final int SDK_DATA_VERSION_20140226 = 100;
    private static final int SDK_DATA_VERSION_20141026 = 110;


    /**
     * Last sysVolMax seen by adjustVolume; a change resets extra volume to 0.
     */
    private int mLastSysVolMax = 0;


    /**
     * Running total adjusted by setPlayRecBalance.
     */
    private int mPlayRecBalance=0;

    /**
     * Order matters here: the static map and preset table are filled before setOpenslParams reads
     * the preset table.
     */
    private AudioParams(Context context) {
        mContext = context;

        // Clears the changed-index count before any slot is marked.
        resetParamsFlag();

        initParamsMap();

        // Refills the static preset table on each construction; the same keys are overwritten.
        initPresetOpenslParamsMap();
        // Enables OpenSL and copies preset values only when the current model has an entry.
        setOpenslParams();

    }

    /**
     * All entries share 48000 Hz, 1920-byte minimum buffer, 3840-byte ring buffer and 80 ms echo
     * delay; loadOpenslParams with a 20 ms minimum at 48000 Hz gives the same sizes.
     */
    private void initPresetOpenslParamsMap() {

        // Samplerate, MinBufferSize, RingBufferSize, AecDelay
        mPresetOpenslParamsMap.put("MI 4W",     new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("MI 4C",     new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("MI 4LTE",   new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("MI NOTE LTE",     new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("MI 3W",     new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("MI 3C",     new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("MI NOTE Pro",     new OpenslParamEntry(48000, 1920, 3840, 80));
        mPresetOpenslParamsMap.put("Mi 4i",     new OpenslParamEntry(48000, 1920, 3840, 80));
    }
    /**
     * Leaves params and useOpenslPlay unchanged when the model has no preset.
     */
    private void setOpenslParams() {
        // Check the opensl preset param for current build model

        OpenslParamEntry opensParam = mPresetOpenslParamsMap.get(android.os.Build.MODEL);
        // A hit sets all five OpenSL slots and marks OpenSL playback in use; loadOpenslParams may
        // later override or disable this.
        if (opensParam != null) {
            String logString = "OpenslParams Preset";
            Log.e(TAG, logString);
            params[SET_OPENSL_ENABLE] = 1;
            params[SET_OPENSL_SAMPLE_RATE] = opensParam.mSamplerate;
            params[SET_OPENSL_MIN_BUFFER_SIZE] = opensParam.mMinBufferSize;
            params[SET_OPENSL_RING_BUFFER_SIZE] = opensParam.mRingBufferSize;
            params[SET_OPENSL_AEC_DELAY] = opensParam.mAecDelay;
            useOpenslPlay = true;
        }
    }

    /**
     * Each value equals one of the slot constants above (1 SYS_DELAY, 6 FAR_VOLUME_GAIN, 9
     * COMFORT_NOISE_DB, 10 NEAR_MIC_IN_BOOST, and so on).
     */
    private void initParamsMap() {
        mMap.put(5, 1);
        mMap.put(7, 6);
        mMap.put(102, 9);
        mMap.put(103, 10);
        mMap.put(104, 18);
        mMap.put(107, 21);
        mMap.put(108, 22);
        mMap.put(109, 23);
        mMap.put(110, 24);
        mMap.put(105, 25);
        mMap.put(106, 26);
        mMap.put(111, 31);

        mMap.put(113, 20);

        mMap.put(117, 37);
        mMap.put(118, 38);
        mMap.put(119, 39);

    }

    /**
     * Only the count is reset; older entries in changedParamIndices stay but are beyond the count.
     */
    private void resetParamsFlag() {
        changedParamNum = 0;
    }

    /**
     * Called after each resetParamsFlag to record a slot before setAudioParams; there is no bounds
     * check on the count.
     */
    private void markParamsChanged(int index) {
        changedParamIndices[changedParamNum++] = index;
    }

    /**
     * The stored value is read as a raw byte count, not text; only 1..49 replaces the default of
     * 8.
     */
    private void loadAdmPlayBuffer() {
        byte[] play_block_num = LorlaTorData.inst().get("adm_play_block_num");
        // Example: a stored first byte of 12 sets 12 blocks, while 0, negative or 50 and above
        // keep the current value.
        if ((play_block_num != null) && (play_block_num[0] > 0) && (50 > play_block_num[0])) {
            params[ADM_PLAY_BLOCK_NUM] = (int)(play_block_num[0]);
        }

    }

    /**
     * Same 1..49 rule as the play buffer, for the record block count.
     */
    private void loadAdmRecordBuffer() {
        byte[] record_block_num = LorlaTorData.inst().get("adm_record_block_num");
        if ((record_block_num != null) && (record_block_num[0] > 0) && (50 > record_block_num[0])) {
            params[ADM_RECORD_BLOCK_NUM] = (int)(record_block_num[0]);
        }

    }


    /**
     * Reads the stored average echo delay and, when low-delay playback is active, converts it to
     * the delay actually used.
     */
    private void loadDelay() {
        byte[] str_temp = LorlaTorData.inst().get("stored_sys_delay");
        if (str_temp != null) {
            str_stored_sys_delay = new String(str_temp);
            Log.i(TAG, "[AEC]Get stored delay param:" + str_stored_sys_delay);
            try {
                // The store holds decimal text; anything unparsable counts as -1, meaning no
                // stored delay.
                i_stored_sys_delay = Integer.parseInt(str_stored_sys_delay);
            }
            catch (NumberFormatException e) {
                i_stored_sys_delay = -1;
            }
        }
        else {
            i_stored_sys_delay = -1;
        }

        // This slot is set even to -1, which lets setParamsFromIndex later accept a server delay
        // because the slot is then not positive.
        params[SYS_DELAY] = i_stored_sys_delay;

        // *** java part *** for low delay playing mode
        Log.d(TAG, "[AEC]java: normailized delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
        // Saved before any low-delay subtraction so clearLowDelaySetting and later low-delay
        // changes can start from the stored value.
        normalizedInitAecDelay = i_stored_sys_delay;

        // Example: stored 180 ms with 40 ms low-delay gives SYS_DELAY 140; stored 80 with 40 would
        // give 40, below 50, so the low-delay setting is cleared and SYS_DELAY goes back to 80.
        if ((normalizedInitAecDelay > 0) && (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0) && (params[AUDIOTRACK_LOWDELAY_IN_MS] <= 100)) {
            params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
            if (params[SYS_DELAY] < 50) {
                clearLowDelaySetting();
                Log.e(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
            }
            Log.d(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
        }
        // *** java part *** end

    }

    /**
     * Folds the measured echo delay into stored running statistics: an average, a sum and count of
     * accepted samples, and a count of rejected ones.
     */
    private void saveDelay() {
        String str_stored_normal_sys_delay_sum, str_stored_normal_count, str_stored_abnormal_count, str_sdk_data_version;
        int i_stored_normal_sys_delay_sum, i_stored_normal_count, i_stored_abnormal_count, i_sdk_data_version;

        // The current native value after getAudioParams in storeAudioParams; zero or negative
        // means no measurement, and only the error code is written.
        int delay = params[SYS_DELAY];
        int error_code = params[ERR_CODE];

        Log.i(TAG, "[AEC]java: delay is " + delay);
        // Statistics are only updated for a positive measured delay.
        if (delay > 0) {

            // *** java part *** for low delay playing mode
            if ((params[AUDIOTRACK_LOWDELAY_IN_MS] > 0) && (params[AUDIOTRACK_LOWDELAY_IN_MS] <= 100)) {
                // Adds the low-delay amount back so the stored value stays in the same normalized
                // form loadDelay expects; example: 140 + 40 stores 180.
                delay = params[SYS_DELAY] + params[AUDIOTRACK_LOWDELAY_IN_MS];
                Log.d(TAG, "[AEC]java: normalized delay is " + delay + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
            }
            // *** java part *** end

            byte[] strTemp1 = LorlaTorData.inst().get("stored_normal_sys_delay_sum");
            // Missing keys count as "0", which the count check below turns into a fresh start.
            if (strTemp1 != null) {
                str_stored_normal_sys_delay_sum = new String(strTemp1);
            } else {
                str_stored_normal_sys_delay_sum = "0";
            }

            strTemp1 = LorlaTorData.inst().get("stored_normal_count");
            if (strTemp1 != null) {
                str_stored_normal_count = new String(strTemp1);
            } else {
                str_stored_normal_count = "0";
            }

            strTemp1 = LorlaTorData.inst().get("stored_abnormal_count");
            if (strTemp1 != null) {
                str_stored_abnormal_count = new String(strTemp1);
            } else {
                str_stored_abnormal_count = "0";
            }

            strTemp1 = LorlaTorData.inst().get("sdk_data_version");
            if (strTemp1 != null) {
                str_sdk_data_version = new String(strTemp1);
            } else {
                str_sdk_data_version = "0";
            }

            Log.i(TAG, "[AEC]previous stored data is: " + str_stored_sys_delay + "," + str_stored_normal_sys_delay_sum + "," +
                  str_stored_normal_count + "," + str_stored_abnormal_count );

            // One unparsable entry zeroes all four values, discarding the history.
            try {
                i_stored_normal_sys_delay_sum = Integer.parseInt(str_stored_normal_sys_delay_sum);
                i_stored_normal_count = Integer.parseInt(str_stored_normal_count);
                i_stored_abnormal_count = Integer.parseInt(str_stored_abnormal_count);
                i_sdk_data_version = Integer.parseInt(str_sdk_data_version);
            }
            catch (NumberFormatException e) {
                i_stored_normal_sys_delay_sum = 0;
                i_stored_normal_count = 0;
                i_stored_abnormal_count = 0;
                i_sdk_data_version = 0;
                i_stored_sys_delay = 0;
            }

            // With no accepted samples the average field is zeroed too, so the next measurement
            // starts the average.
            if ( i_stored_normal_count <= 0 ) {
                i_stored_normal_sys_delay_sum = 0;
                i_stored_normal_count = 0;
                i_stored_abnormal_count = 0;
                i_stored_sys_delay = 0;
            }

            int diff;
            // The second test covers the first, so this runs for any stored version below 110,
            // including missing data (version 0).
            if(i_sdk_data_version < SDK_DATA_VERSION_20140226 || i_sdk_data_version < SDK_DATA_VERSION_20141026){
                if(i_stored_normal_sys_delay_sum > (500 * i_stored_normal_count)){
                    i_stored_normal_count = 0;
                    i_stored_normal_sys_delay_sum = 0;
                }else{
                    if(i_stored_normal_count > 2){
                        // Compresses older history to two samples of the same average; example:
                        // sum 600 over 4 becomes 1200 / 4 = 300 over 2, still averaging 150.
                        // Averages above 500 ms are dropped instead.
                        i_stored_normal_sys_delay_sum = ((i_stored_normal_sys_delay_sum * 2)/i_stored_normal_count);
                        i_stored_normal_count = 2;
                    }
                }
            }

            // The first three samples are accepted without checking; example: sum 300 over 2 plus
            // 180 gives 480 over 3, average 160.
            if (i_stored_normal_count < 3) {
                i_stored_abnormal_count = 0;
                i_stored_normal_sys_delay_sum += delay;
                i_stored_normal_count += 1;
                i_stored_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
            }
            else {
                // After three samples a measurement is accepted only within 50 ms of the current
                // average; example: average 160 with 200 is accepted, with 230 it counts as
                // abnormal.
                diff = i_stored_sys_delay - delay;
                if ( (diff >= -50) && (diff <= 50) ) {
                    i_stored_abnormal_count = 0;
                    i_stored_normal_sys_delay_sum += delay;
                    i_stored_normal_count += 1;
                    i_stored_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
                } else {
                    // Too many consecutive abnormal delays: drop the statistics.
                    if (++i_stored_abnormal_count > 3) {
                        i_stored_normal_sys_delay_sum = 0;
                        i_stored_normal_count = 0;
                        i_stored_abnormal_count = 0;
                        i_stored_sys_delay = 0;
                    }
                }
            }

            // Values are written as decimal text, and the version is written as 110 so the
            // old-format compression runs at most once.
            LorlaTorData.inst().put("stored_sys_delay", Integer.toString(i_stored_sys_delay).getBytes());
            LorlaTorData.inst().put("stored_normal_sys_delay_sum", Integer.toString(i_stored_normal_sys_delay_sum).getBytes());
            LorlaTorData.inst().put("stored_normal_count", Integer.toString(i_stored_normal_count).getBytes());
            LorlaTorData.inst().put("stored_abnormal_count", Integer.toString(i_stored_abnormal_count).getBytes());
            LorlaTorData.inst().put("sdk_data_version",Integer.toString(SDK_DATA_VERSION_20141026).getBytes());

            Log.i(TAG, "[AEC]after update, stored data is: " + i_stored_sys_delay + "," + i_stored_normal_sys_delay_sum + "," +
                  i_stored_normal_count + "," + i_stored_abnormal_count);
        }

        // Written whether or not a delay was measured.
        LorlaTorData.inst().put("stored_aec_error_code", Integer.toString(error_code).getBytes());
    }

    /**
     * Below API 17 the AudioManager property is unavailable and 44100 is returned.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeSampleRate() {
        // Fallback returned on older platforms.
        int sr = 44100;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String nativeSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // The property is decimal text; a rate outside 8000, 16000, 44100 and 48000 is
            // replaced by 44100, so 96000 reports as 44100.
            sr = Integer.valueOf(nativeSampleRate);
            switch(sr) {
            case 8000:
            case 16000:
            case 44100:
            case 48000:
                break;
            default:
                sr = 44100;
                break;
            }
        }
        Log.w(TAG, "getNativeSampleRate: " + sr);
        return sr;
    }

    /**
     * Returns the output buffer size in frames, or a 20 ms default when the property is
     * unavailable or not positive.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeMinBufSizeInFrame(int nativeSampleRate) {
        // One fiftieth of the rate is 20 ms of frames; example: 48000 gives 960.
        int bf = nativeSampleRate/50;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String bufferframe = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            bf = Integer.valueOf(bufferframe);
            // A zero or negative property value falls back to the 20 ms size.
            if (bf <= 0) {
                bf = nativeSampleRate/50;
            }
        }
        return bf;
    }

    /**
     * Rounds the native buffer up to whole 20 ms blocks and returns the result in 10 ms units.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeMinBufSizeIn10ms(int nativeSampleRate) {
        int bf = getNativeMinBufSizeInFrame(nativeSampleRate);
        // b1 counts whole 20 ms blocks and b2 the remainder in frames.
        int b1 = bf / (nativeSampleRate/50);
        int b2 = bf % (nativeSampleRate/50);
        // Example at 48000 Hz: 240 frames gives b1 0, b2 240, so (1 + 0) * 2 = 2 (20 ms); 1920
        // frames gives b1 2, b2 0, so 4 (40 ms).
        int def_mbs = (((b2 == 0) ? 0 : 1) + b1) * 2;
        Log.w(TAG, "getNativeMinBufferSize: " + bf + "(frames), align to 20ms: " + (def_mbs * 10) + "(ms)");
        return def_mbs;
    }

    /**
     * A positive config flag recomputes all OpenSL values, a negative one disables OpenSL, and
     * zero keeps whatever the constructor preset set.
     */
    public void loadOpenslParams() {
        if (SdkEnvironment.CONFIG.useOpenslPlay > 0) {
            params[SET_OPENSL_ENABLE] = 1;
            // The config gives the rate in kHz, so 44 becomes 44000 before the adjustment below.
            int sr = SdkEnvironment.CONFIG.openslPlaySampleRateInKHz * 1000;
            switch(sr) {
            case 8000:
            case 16000:
            case 48000:
            case 96000:
                break;
            case 11000:
            case 22000:
            case 44000:
            case 88000:
                sr += (sr / 440); // e.g. 44000 -> 44100
                break;
            default:
                // Any other rate, including 0 from an unset config, uses the device's native rate.
                sr = getNativeSampleRate();
                break;
            }
            params[SET_OPENSL_SAMPLE_RATE] = sr;
            int mbs = SdkEnvironment.CONFIG.openslPlayMinBufSizeIn10ms;
            int def_mbs = getNativeMinBufSizeIn10ms(sr);
            // Accepts 2..40 units of 10 ms; otherwise the native buffer size rounded to 20 ms is
            // used.
            if (mbs <= 1 || mbs > 40) {
                mbs = def_mbs;
            }
            // Converts 10 ms units to a byte count with two bytes per frame; example: 2 units at
            // 48000 gives 2 * 2 * 48000 / 100 = 1920.
            params[SET_OPENSL_MIN_BUFFER_SIZE] = mbs * 2 * sr / 100;
            int rbs = SdkEnvironment.CONFIG.openslPlayRingBufSizeIn10ms;
            // The ring buffer must be at least the minimum size and below 99 units, otherwise
            // twice the minimum is used; example: min 2 gives 4 units, 3840 bytes at 48000.
            if (rbs < mbs || rbs >= 99) {
                rbs = mbs * 2;
            }
            params[SET_OPENSL_RING_BUFFER_SIZE] = rbs * 2 * sr / 100;

            useOpenslPlay = true;
            Log.e(TAG, "OpenslParams init from SdkEnvironment.CONFIG: " + sr + "," + params[SET_OPENSL_MIN_BUFFER_SIZE] + "," + params[SET_OPENSL_RING_BUFFER_SIZE]);

        } else if (SdkEnvironment.CONFIG.useOpenslPlay < 0) {
            // Disabling leaves the other OpenSL slots at their previous values.
            params[SET_OPENSL_ENABLE] = 0;
            useOpenslPlay = false;
        }
    }
    /**
     * Called by storeAudioParams on the OpenSL path.
     */
    private void saveOpenslParams() {
    }

    /**
     * A positive stored OpenSL delay replaces the preset or config SET_OPENSL_AEC_DELAY; otherwise
     * that value stays.
     */
    private void loadOpenslDelay() {
        byte[] str_temp = LorlaTorData.inst().get("stored_opensl_sys_delay");
        if (str_temp != null) {
            str_stored_opensl_sys_delay = new String(str_temp);
            Log.i(TAG, "[OPENSL-AEC]Get stored opensl delay:" + str_stored_opensl_sys_delay);
            try {
                i_stored_opensl_sys_delay = Integer.parseInt(str_stored_opensl_sys_delay);
            } catch (NumberFormatException e) {
                i_stored_opensl_sys_delay = -1;
            }
        }
        else {
            i_stored_opensl_sys_delay = -1;
        }
        Log.i(TAG, "[AEC]load Opensl aec-delay" + i_stored_opensl_sys_delay);
        // Zero or -1 (missing or unparsable) leaves the current value.
        if (i_stored_opensl_sys_delay > 0) {
            params[SET_OPENSL_AEC_DELAY] = i_stored_opensl_sys_delay;
        }
    }

    /**
     * Same statistics as saveDelay under separate OpenSL keys, except that there is no
     * data-version step, no low-delay adjustment, and a different reset rule.
     */
    private void saveOpenslDelay() {
        String str_stored_opensl_normal_sys_delay_sum,
            str_stored_opensl_normal_count, str_stored_opensl_abnormal_count;
        int i_stored_opensl_normal_sys_delay_sum,
            i_stored_opensl_normal_count, i_stored_opensl_abnormal_count;

        // The OpenSL path reads the same SYS_DELAY slot that saveDelay uses.
        int delay = params[SYS_DELAY];
        int error_code = params[ERR_CODE];

        Log.i(TAG, "[OPENSL-AEC]save opensl delay is " + delay);
        // Only a positive measurement updates the statistics; the error code is written
        // regardless.
        if (delay > 0) {

            byte[] strTemp1 = LorlaTorData.inst().get("stored_opensl_normal_sys_delay_sum");
            if (strTemp1 != null) {
                str_stored_opensl_normal_sys_delay_sum = new String(strTemp1);
            } else {
                str_stored_opensl_normal_sys_delay_sum = "0";
            }

            strTemp1 = LorlaTorData.inst().get("stored_opensl_normal_count");
            if (strTemp1 != null) {
                str_stored_opensl_normal_count = new String(strTemp1);
            } else {
                str_stored_opensl_normal_count = "0";
            }

            strTemp1 = LorlaTorData.inst().get("stored_opensl_abnormal_count");
            if (strTemp1 != null) {
                str_stored_opensl_abnormal_count = new String(strTemp1);
            } else {
                str_stored_opensl_abnormal_count = "0";
            }

            Log.i(TAG, "[OPENSL-AEC]previous stored data is: " + str_stored_opensl_sys_delay + "," + str_stored_opensl_normal_sys_delay_sum + "," +
                  str_stored_opensl_normal_count + "," + str_stored_opensl_abnormal_count );
            try {
                i_stored_opensl_normal_sys_delay_sum = Integer.parseInt(str_stored_opensl_normal_sys_delay_sum);
                i_stored_opensl_normal_count = Integer.parseInt(str_stored_opensl_normal_count);
                i_stored_opensl_abnormal_count = Integer.parseInt(str_stored_opensl_abnormal_count);
            }
            catch (NumberFormatException e) {
                i_stored_opensl_normal_sys_delay_sum = 0;
                i_stored_opensl_normal_count = 0;
                i_stored_opensl_abnormal_count = 0;
                i_stored_opensl_sys_delay = 0;
            }

            if ( i_stored_opensl_normal_count <= 0 ) {
                i_stored_opensl_normal_sys_delay_sum = 0;
                i_stored_opensl_normal_count = 0;
                i_stored_opensl_abnormal_count = 0;
                i_stored_opensl_sys_delay = 0;
            }

            int diff;
            // The first three samples are accepted unchecked, as in saveDelay.
            if (i_stored_opensl_normal_count < 3) {
                i_stored_opensl_abnormal_count = 0;
                i_stored_opensl_normal_sys_delay_sum += delay;
                i_stored_opensl_normal_count += 1;
                i_stored_opensl_sys_delay = i_stored_opensl_normal_sys_delay_sum / i_stored_opensl_normal_count;
            }
            else {
                // Example: average 80, sum 400 over 5 samples; 110 is within 50 and is accepted
                // (sum 510 over 6, average 85), while 150 adds one abnormal count.
                diff = i_stored_opensl_sys_delay - delay;
                if ( (diff >= -50) && (diff <= 50) ) {
                    // abnormal count is not reset here, so it is not limited to consecutive samples
                    i_stored_opensl_normal_sys_delay_sum += delay;
                    i_stored_opensl_normal_count += 1;
                    i_stored_opensl_sys_delay = i_stored_opensl_normal_sys_delay_sum / i_stored_opensl_normal_count;
                } else {
                    // More abnormal than normal samples: drop the statistics.
                    if (++i_stored_opensl_abnormal_count > i_stored_opensl_normal_count) {
                        i_stored_opensl_normal_sys_delay_sum = 0;
                        i_stored_opensl_normal_count = 0;
                        i_stored_opensl_abnormal_count = 0;
                        i_stored_opensl_sys_delay = 0;
                    }
                }
            }

            // Written as decimal text for loadOpenslDelay and the next save to read.
            LorlaTorData.inst().put("stored_opensl_sys_delay", Integer.toString(i_stored_opensl_sys_delay).getBytes());
            LorlaTorData.inst().put("stored_opensl_normal_sys_delay_sum", Integer.toString(i_stored_opensl_normal_sys_delay_sum).getBytes());
            LorlaTorData.inst().put("stored_opensl_normal_count", Integer.toString(i_stored_opensl_normal_count).getBytes());
            LorlaTorData.inst().put("stored_opensl_abnormal_count", Integer.toString(i_stored_opensl_abnormal_count).getBytes());

            Log.i(TAG, "[OPENSL-AEC]after update, stored opensl data is: " + i_stored_opensl_sys_delay + "," + i_stored_opensl_normal_sys_delay_sum + "," +
                  i_stored_opensl_normal_count + "," + i_stored_opensl_abnormal_count);
        }
        // Stored under its own key, separate from the non-OpenSL error code.
        LorlaTorData.inst().put("stored_opensl_aec_error_code", Integer.toString(error_code).getBytes());
    }

    /**
     * Sizes the volume table from the configured maximum level and restores three stored AGC
     * values, falling back to defaults.
     */
    private void loadRatio() {
        int maxVolLevel = SdkConfig.instance().getMaxVolumeLevel();
        // Two entries per volume level; example: 15 levels give a 30-entry array, and this length
        // slot goes to native code with the others.
        params[VOLUMN_INFO_ARRAY_LEN] = maxVolLevel * 2;
        mVolumnInfoArray = new int[params[VOLUMN_INFO_ARRAY_LEN]];
        // The array must exist before mVolumnInfo fills it; saveRatio relies on the same array
        // reference.
        mVolumnInfo.loadObject(mVolumnInfoArray);
        // Get stored normal info
        String str_stored_value;
        // Missing or unparsable text falls back to 0x7f, the same as the initializer default.
        byte[] str_temp = LorlaTorData.inst().get("stored_agc_mic_level_earpiece");
        if (str_temp != null) {
            str_stored_value = new String(str_temp);
            Log.i(TAG, "[AGC]Get stored earpiece mic level param:" + str_stored_value);
            try {
                params[AGC_MIC_LEVEL_EARPIECE] = Integer.parseInt(str_stored_value);
            }
            catch(NumberFormatException e) {
                params[AGC_MIC_LEVEL_EARPIECE] = 0x7f;
            }

        } else {
            params[AGC_MIC_LEVEL_EARPIECE] = 0x7f;
        }
        str_temp = LorlaTorData.inst().get("stored_speech_amp_earpiece");
        if (str_temp != null) {
            str_stored_value = new String(str_temp);
            Log.i(TAG, "[AGC]Get stored speechAmpEarpiece:" + str_stored_value);
            try {
                params[SPEECH_AMP_EARPIECE] = Integer.parseInt(str_stored_value);
            }
            catch(NumberFormatException e) {
                params[SPEECH_AMP_EARPIECE] = 0;
            }
        } else {
            params[SPEECH_AMP_EARPIECE] = 0;
        }
        str_temp = LorlaTorData.inst().get("stored_speech_amp_louder");
        if (str_temp != null) {
            str_stored_value = new String(str_temp);
            Log.i(TAG, "[AGC]Get stored speechAmpLouder:" + str_stored_value);
            try {
                params[SPEECH_AMP_LOUDER] = Integer.parseInt(str_stored_value);
            }
            catch(NumberFormatException e) {
                params[SPEECH_AMP_LOUDER] = 0;
            }
        } else {
            params[SPEECH_AMP_LOUDER] = 0;
        }
    }

    /**
     * Writes back the volume table and blends each AGC value with its stored value, so a single
     * session only moves the stored value halfway.
     */
    private void saveRatio() {
        // Null when loadRatio never ran; then the volume table is not saved.
        if (mVolumnInfoArray != null) {
            mVolumnInfo.saveObject(mVolumnInfoArray);
        }

        // Get stored normal info
        byte[] strTemp1;
        String str_stored_value;

        strTemp1 = LorlaTorData.inst().get("stored_agc_mic_level_earpiece");
        if (strTemp1 != null) {
            str_stored_value = new String(strTemp1);
        } else {
            str_stored_value = "0";
        }
        Log.i(TAG, "[AGC]previous stored earpiece agc mic level is: " + str_stored_value);
        int i_stored_agc_mic_level = 0;
        try {
            i_stored_agc_mic_level = Integer.parseInt(str_stored_value);
        }
        catch (NumberFormatException e) {}
        // Only a stored level in 0x7f..0xff is averaged with the current one; example: stored 200,
        // current 150 gives 175.
        if (i_stored_agc_mic_level >= 0x7f && i_stored_agc_mic_level <= 0xff) { // Max value is 255
            i_stored_agc_mic_level = (params[AGC_MIC_LEVEL_EARPIECE] + i_stored_agc_mic_level) / 2;
        }
        else {
            // A stored level outside the range, including the 0 left by a missing or unparsable
            // value, is replaced by the current level.
            i_stored_agc_mic_level = params[AGC_MIC_LEVEL_EARPIECE];
        }

        LorlaTorData.inst().put("stored_agc_mic_level_earpiece", Integer.toString(i_stored_agc_mic_level).getBytes());
        Log.i(TAG, "[AGC]now stored earpiece agc mic level is: " + i_stored_agc_mic_level);

        strTemp1 = LorlaTorData.inst().get("stored_speech_amp_earpiece");
        if (strTemp1 != null) {
            str_stored_value = new String(strTemp1);
        } else {
            str_stored_value = "0";
        }
        Log.i(TAG, "[AGC]previous stored_speech_amp_earpiece is: " + str_stored_value);
        int i_stored_speech_amp_earpiece;
        try {
            i_stored_speech_amp_earpiece = Integer.parseInt(str_stored_value);
        }
        catch (NumberFormatException e) {
            i_stored_speech_amp_earpiece = params[SPEECH_AMP_EARPIECE];
        }
        // Example: stored 10, current 20 gives 15; if the stored text is missing it counts as 0,
        // so 20 becomes 10.
        i_stored_speech_amp_earpiece = (params[SPEECH_AMP_EARPIECE] + i_stored_speech_amp_earpiece) / 2;
        LorlaTorData.inst().put("stored_speech_amp_earpiece", Integer.toString(i_stored_speech_amp_earpiece).getBytes());
        Log.i(TAG, "[AGC]now stored_speech_amp_earpiece is: " + i_stored_speech_amp_earpiece);

        strTemp1 = LorlaTorData.inst().get("stored_speech_amp_louder");
        if (strTemp1 != null) {
            str_stored_value = new String(strTemp1);
        } else {
            str_stored_value = "0";
        }
        Log.i(TAG, "[AGC]previous stored_speech_amp_louder is: " + str_stored_value);
        int i_stored_speech_amp_louder;
        try {
            i_stored_speech_amp_louder = Integer.parseInt(str_stored_value);
        }
        catch (NumberFormatException e) {
            i_stored_speech_amp_louder = params[SPEECH_AMP_LOUDER];
        }
        // Same halfway blend for the loudspeaker speech amplitude.
        i_stored_speech_amp_louder = (params[SPEECH_AMP_LOUDER] + i_stored_speech_amp_louder) / 2;
        LorlaTorData.inst().put("stored_speech_amp_louder", Integer.toString(i_stored_speech_amp_louder).getBytes());
        Log.i(TAG, "[AGC]now stored_speech_amp_louder is: " + i_stored_speech_amp_louder);
    }

    /**
     * Restores the per-speaker AEC choices saved by saveAecMode, then reapplies the current
     * speaker type so that AEC_MODE follows them.
     */
    private void loadAecMode() {
        byte[] aecModeEarphone = LorlaTorData.inst().get("aecModeEarphone");
        if ( aecModeEarphone != null) {
            // Stored as decimal text; a non-numeric value throws NumberFormatException out through
            // loadParams.
            aecModeConfig[EARPHONE] = Integer.parseInt(new String(aecModeEarphone));
        }
        byte[] aecModeLoudspeaker = LorlaTorData.inst().get("aecModeLoudspeaker");
        if ( aecModeLoudspeaker != null ) {
            aecModeConfig[LOUDSPEAKER] = Integer.parseInt(new String(aecModeLoudspeaker));
        }

        // -1 means no speaker type has been set yet, and then nothing is applied.
        if (params[SPEAKER_TYPE] != -1) {
            changeSpeakerType(params[SPEAKER_TYPE]);
        }
    }

    /**
     * Runs at the end of storeAudioParams so loadAecMode on the next loadParams sees the same
     * choices.
     */
    private void saveAecMode() {
        LorlaTorData.inst().put("aecModeEarphone", Integer.toString(aecModeConfig[EARPHONE]).getBytes());
        LorlaTorData.inst().put("aecModeLoudspeaker", Integer.toString(aecModeConfig[LOUDSPEAKER]).getBytes());
    }

    /**
     * Picks AECM for weak CPUs and AEC otherwise, for both speaker types.
     */
    private void calculateAecMode() {
        // AECM is chosen when the CPU lacks VFP, or when there is one CPU whose maximum frequency
        // is below the limit.
        if ((Utils.isSingleCpu() && (Utils.getMaxCpuFreq() < MAX_CPU_FREQ_LIMIT)) || (!CPUFeatures.isVFPSupp())) {
            aecModeConfig[EARPHONE] = AECTYPE_WEBRTC_AECM;
            aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AECM;
        } else {
            aecModeConfig[EARPHONE] = AECTYPE_WEBRTC_AEC;
            aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AEC;
        }

        // Applied after the CPU check so listed models use AECM on the loudspeaker even on strong
        // CPUs.
        if (MODELS_AECM_LOUDSPEAKER.contains(mBuildModel)) {
            aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AECM;
        }
    }

    /**
     * Restores slots 16..18 from the matching keys; a missing key keeps the current value, and
     * non-numeric text throws NumberFormatException.
     */
    private void loadDefault() {
        byte[] defaultParamKey;
        // Starting from AGC_MODEL_STRESS
        // NOTE: Relies on that AGC_MODEL_STRESS == 16.
        for (int i = 16; i < defaultParamKeys.length + 16; ++i)
        {
            // The index i - 16 maps the params slot back to its key in defaultParamKeys.
            defaultParamKey = LorlaTorData.inst().get(defaultParamKeys[i - 16]);
            if (defaultParamKey != null)
            {
                params[i] = Integer.parseInt(new String(defaultParamKey));
                Log.i(TAG, "[LOAD DEFAULT PARAMS]" + defaultParamKeys[i - 16] + " is: " + params[i]);
            }
        }
    }

    /**
     * Writes slots 16..18 as decimal text under the same keys loadDefault reads.
     */
    private void saveDefault() {
        // Starting from AGC_MODEL_STRESS
        // NOTE: Relies on that AGC_MODEL_STRESS == 16.
        for (int i = 16; i < defaultParamKeys.length + 16; ++i)
        {
            LorlaTorData.inst().put(defaultParamKeys[i - 16], Integer.toString(params[i]).getBytes());
            Log.i(TAG, "[SAVE DEFAULT PARAMS]" + defaultParamKeys[i - 16] + " is: " + params[i]);
        }
    }

    /**
     * Restores saved state and pushes every slot to native code; LorlaTorData.inst() must already
     * be set, because the load helpers call it without checks.
     */
    public synchronized void loadParams() {
        if (LorlaTorData.inst() == null) {
            Log.e(TAG, "LorlaTorData not initialized.");
        }
        // Runs before the reset below because changeSpeakerType resets and marks its own slots and
        // pushes them.
        loadAecMode();
        // Every slot is then marked, filling all 50 entries of changedParamIndices.
        resetParamsFlag();
        for (int i = 0; i < params.length; i++) {
            markParamsChanged(i);
        }

        // loadRatio, loadDelay and the buffer loads only write params; nothing reaches native code
        // until the setAudioParams call at the end.
        loadRatio();
        // Uses the current AUDIOTRACK_LOWDELAY_IN_MS, so a low-delay value set earlier is applied
        // to the stored delay.
        loadDelay();
        loadAdmPlayBuffer();
        loadAdmRecordBuffer();

        // Runs after the constructor preset, so a positive or negative config flag overrides the
        // preset.
        loadOpenslParams();
        // Runs after loadOpenslParams so a stored measured delay beats the preset or config delay.
        loadOpenslDelay();

        // Group calls enable native low-voice suppression; other calls disable it.
        if (SdkConfig.instance().isGroupCall()) {
            Log.i(TAG, "[AGC] java enable LowVoiceSuppression");
            enableLowVoiceSuppression();
        } else {
            Log.i(TAG, "[AGC] java disable LowVoiceSuppression");
            disableLowVoiceSuppression();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[AEC]Set preset system delay value:").append(params[SYS_DELAY]).append("dataChanged:").append(changedParamIndices);
        Log.i(TAG, builder.toString());

        // Pushes the whole array, since every slot was marked above.
        setAudioParams();
    }

    /**
     * Pulls current native values, then updates stored statistics, volume table and AEC choices.
     */
    public synchronized void storeAudioParams() {
        resetParamsFlag();
        // These four slots are marked before the native read; the save steps below then read
        // params.
        markParamsChanged(VOLUMN_INFO_ARRAY_LEN);
        markParamsChanged(AGC_MIC_LEVEL_EARPIECE);
        markParamsChanged(SPEECH_AMP_EARPIECE);
        markParamsChanged(SPEECH_AMP_LOUDER);
        // The measured delay and AGC values read here are what saveDelay, saveOpenslDelay and
        // saveRatio store.
        getAudioParams();
        // Only one delay history is updated per call: OpenSL keys when OpenSL playback is in use,
        // otherwise the normal keys.
        if(useOpenslPlay) {
            Log.d(TAG, "useOpenslPlay,save delay");
            saveOpenslParams();
            saveOpenslDelay();
        } else {
            saveDelay();
        }
        saveRatio();
        saveAecMode();
    }

    /**
     * A direct system volume change ends any extra-volume stepping and drops extra volume to 0.
     */
    public synchronized void changeSystemVol(int vol) {
        // Cleared so the next adjustVolume in extra mode must reach maximum system volume again
        // before adding extra volume.
        mIsAdjustingExtraVol = false;
        resetParamsFlag();

        // Only mark the params whose value actually changed
        if(params[SYSTEM_VOL] != vol)
        {
            params[SYSTEM_VOL] = vol;
            markParamsChanged(SYSTEM_VOL);
        }

        if(params[EXTRA_VOL] != 0)
        {
            params[EXTRA_VOL] = 0;
            markParamsChanged(EXTRA_VOL);
        }

        // The combined slot is marked even when unchanged; example: system 12 with extra 0 gives
        // 12.
        params[COMBINED_VOL] = params[SYSTEM_VOL] + params[EXTRA_VOL];
        markParamsChanged(COMBINED_VOL);
        setAudioParams();
    }

    /**
     * Pushes only when extra volume was nonzero; COMBINED_VOL is left unchanged.
     */
    public synchronized void resetExtraVol() {
        resetParamsFlag();
        if (params[EXTRA_VOL] != 0) {
            params[EXTRA_VOL] = 0;
            markParamsChanged(EXTRA_VOL);
            setAudioParams();
        }
    }

    /**
     * True while louder or quieter steps change extra volume instead of system volume; set only
     * after system volume has reached its maximum.
     */
    private boolean mIsAdjustingExtraVol = false;

    /**
     * Returns the resulting extra volume; the system volume passed in is clamped to 0..sysVolMax
     * when extra is false.
     */
    public synchronized int adjustVolume(int sysVol, int sysVolMax, boolean louder, boolean extra) {
        resetParamsFlag();
        int newSysVol = sysVol;
        // Keep old volume.
        int oldSysVol = params[SYSTEM_VOL];
        int oldExtraVol = params[EXTRA_VOL];
        int newExtraVol = oldExtraVol;

        // A new maximum, such as a switch to a stream with a different volume range, drops extra
        // volume and leaves extra-volume stepping.
        if (mLastSysVolMax != sysVolMax) {
            mLastSysVolMax = sysVolMax;
            newExtraVol = 0;
            mIsAdjustingExtraVol = false;
        }

        // Clamps the system volume; example: 18 with maximum 15 becomes 15, and -1 becomes 0.
        if (!extra) {//System volume is adjusting
            if (newSysVol > sysVolMax) {
                newSysVol = sysVolMax;
            } else if (newSysVol < 0) {
                newSysVol = 0;
            }
        } else { //Extra system volume is adjusting
            // Example with maximum 15: the first louder press at 15 only starts extra mode with
            // extra 0, and each further press adds 1 up to EXTRA_VOL_MAX, 4 by default.
            if (louder) {
                //Add extra volume if mIsAdjustingExtraVol
                if (mIsAdjustingExtraVol) {
                    newExtraVol++;
                    if (newExtraVol > params[EXTRA_VOL_MAX]) {
                        newExtraVol = params[EXTRA_VOL_MAX];
                    }
                //Start adjusting extra volume once system volume reaches max.
                } else {
                    // Below the maximum, extra mode does not start and extra volume stays 0.
                    if (newSysVol >= sysVolMax){
                        mIsAdjustingExtraVol = true;
                    }
                    newExtraVol = 0;
                }
            } else {
                //Decline extra volume
                if (mIsAdjustingExtraVol) {
                    // Quieter presses step extra volume down; going below 0 leaves extra mode, so
                    // the next press changes system volume again.
                    newExtraVol--;
                    if (newExtraVol < 0){
                        newExtraVol = 0;
                        mIsAdjustingExtraVol = false;
                    }
                } else {
                    if (newSysVol <= 0) {
                        newSysVol = 0;
                    }
                    newExtraVol = 0;
                }
            }
        }

        // Nothing is pushed when neither value changed.
        if(oldSysVol != newSysVol || oldExtraVol != newExtraVol)
        {
            // Set the combined volume first.
            params[COMBINED_VOL] = newSysVol + newExtraVol;
            markParamsChanged(COMBINED_VOL);
            // The combined value is pushed on its own before the separate values, in two pushes;
            // the list is not reset in between, so the second push carries all three slots.
            setAudioParams();

            params[SYSTEM_VOL] = newSysVol;
            params[EXTRA_VOL] = newExtraVol;
            markParamsChanged(SYSTEM_VOL);
            markParamsChanged(EXTRA_VOL);
            setAudioParams();
        }

        // Returns the stored slot, which equals newExtraVol whenever a change was applied.
        return params[EXTRA_VOL];
    }

    public int getExtraVol() {
        return params[EXTRA_VOL];
    }

    public int getExtraVolMax() {
        return params[EXTRA_VOL_MAX];
    }

    public int getSystemVol() {
        return params[SYSTEM_VOL];
    }

    /**
     * Only sets the flag; it does not touch SET_OPENSL_ENABLE, but storeAudioParams uses this flag
     * to choose which delay history to save.
     */
    public void setUseOpenslPlay(boolean value) {
        useOpenslPlay = value;
    }

    public boolean isUsingOpenslPlay() {
        return useOpenslPlay;
    }

    public void setUseOpenslRecord(boolean value) {
        useOpenslRecord = value;
    }
    public boolean isUsingOpenslRecord() {
        return useOpenslRecord;
    }

    public int getOpenslPlaySampleRate() {
        return params[SET_OPENSL_SAMPLE_RATE];
    }

    /**
     * Switches the AEC type to the one configured for the speaker type and pushes any changed
     * slots; the type must be 0 or 1, because it indexes aecModeConfig.
     */
    public synchronized int changeSpeakerType(int newSpeakerType) {
        resetParamsFlag();

        // Example: after calculateAecMode on a listed model, EARPHONE maps to AEC and LOUDSPEAKER
        // to AECM.
        int newAecMode = aecModeConfig[newSpeakerType];

        boolean dataChanged = false;
        // The NS, VAD and NLP modes are refreshed only when switching into AEC; an AECM switch
        // leaves them as they were.
        if (newAecMode != params[AEC_MODE]) {
            params[AEC_MODE] = newAecMode;
            markParamsChanged(AEC_MODE);
            dataChanged = true;

            // modeConfig is indexed by speaker type: 0 = earphone, 1 = loudspeaker.
            if (params[AEC_MODE] == AECTYPE_WEBRTC_AEC) {
                nsMode = modeConfig[newSpeakerType][NS];
                vadMode = modeConfig[newSpeakerType][VAD];
                nlpMode = modeConfig[newSpeakerType][NLP];
            }
        }

        // Speaker type is tracked separately, so a change without an AEC change is still pushed.
        if (newSpeakerType != params[SPEAKER_TYPE]) {
            params[SPEAKER_TYPE] = newSpeakerType;
            markParamsChanged(SPEAKER_TYPE);
            dataChanged = true;
        }

        Log.i(TAG, "speaker type change: aecMode=" + params[AEC_MODE] + ",speakerType=" + params[SPEAKER_TYPE]);
        // Nothing is pushed when both the AEC mode and the speaker type were already current.
        if (dataChanged) {
            setAudioParams();
        }

        // Returns the AEC mode now in effect, whether or not it changed.
        return params[AEC_MODE];
    }

    /**
     * Pushes only when the route differs from the current one; the first call always differs from
     * the initial -1.
     */
    public synchronized void changeAudioOutRoute(int newRoute) {
        resetParamsFlag();
        if (newRoute != params[AUDIO_OUT_ROUTE]) {
            params[AUDIO_OUT_ROUTE] = newRoute;
            markParamsChanged(AUDIO_OUT_ROUTE);
            setAudioParams();
        }
    }

    public int getAudioOutRoute() {
        return params[AUDIO_OUT_ROUTE];
    }

    // 0 = earphone, 1 = loudspeaker
    // 0 = use webrc aecm, 1 = use webrtc aec. see above
    public synchronized void setAecModeConfig(int iSpeakerType, int iAecMode) {
        // Only 0 and 1 are accepted; any other value becomes AEC for the earphone and AECM for the
        // loudspeaker.
        if (iAecMode != AECTYPE_WEBRTC_AEC && iAecMode != AECTYPE_WEBRTC_AECM) {
            Log.i(TAG, "invalid aecMode value, now set to default: earphone = AEC, loudspeaker = AECM");
            iAecMode = (iSpeakerType == EARPHONE) ? AECTYPE_WEBRTC_AEC : AECTYPE_WEBRTC_AECM;
        }

        Log.i(TAG, "setAecModeConfig speakerType=" + iSpeakerType + ",aecMode=" + iAecMode);
        // iSpeakerType must be 0 or 1, since it indexes aecModeConfig.
        aecModeConfig[iSpeakerType] = iAecMode;

        // if current speaker is the same as the setting speaker, change aec mode immediately!
        if (iSpeakerType == params[SPEAKER_TYPE]) {
            // Applies the new choice immediately when it concerns the speaker in use; otherwise it
            // waits for the next changeSpeakerType.
            changeSpeakerType(params[SPEAKER_TYPE]);
        }
    }

    /**
     * Out-of-range indices return -1, which is also a legitimate value for several slots.
     */
    public synchronized int getParamsFromIndex(int index) {
        return (index >= 0 && index < NUM_OF_PARAMS) ? params[index] : -1;
    }

    /**
     * Applies one value, with special rules for the delay, far-volume and low-delay slots, then
     * calls setAudioParams even when nothing was marked.
     */
    public synchronized void setParamsFromIndex(int index, int value) {
        resetParamsFlag();
        switch (index) {
        case SYS_DELAY:
            Log.i(TAG, "[AEC]Get delay parameter from server:" + value);
            // >>>>> Opensl ==========================
            if (params[SET_OPENSL_ENABLE] > 0) {
                Log.i(TAG, "[AEC]Skip server congif since now is OPENSL mode");
                break;
            }
            // <<<<< Opensl ==========================
            if (params[SYS_DELAY] <= 0) {
                // A server delay is used only when there is no positive local value; stored
                // measurements take precedence.
                params[SYS_DELAY] = value;
                Log.d(TAG, "[AEC]Use delay value from server since no local stored info:" + params[SYS_DELAY]
                      + " i_stored_sys_delay= " + i_stored_sys_delay);
                // Recorded as the normalized delay so that later low-delay changes and
                // clearLowDelaySetting work from it.
                normalizedInitAecDelay = value;
                // Example: server 200 with low-delay 60 gives SYS_DELAY 140; with low-delay 160
                // the value would be out of the 1..100 range and this step is skipped.
                if ((params[AUDIOTRACK_LOWDELAY_IN_MS] > 0) && (params[AUDIOTRACK_LOWDELAY_IN_MS] <= 100)) {
                    params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
                    if (params[SYS_DELAY] < 50) {
                        clearLowDelaySetting();
                        Log.e(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                    }
                    Log.d(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
                }
                markParamsChanged(index);
            }
            break;
        case FAR_VOLUME_GAIN:
            Log.i(TAG, "[AGC]Get farVolumeGain parameter from server:" + value);
            if ((params[FAR_VOLUME_GAIN] >= 16) &&
                (params[FAR_VOLUME_GAIN] <= 192)) {
                params[FAR_VOLUME_GAIN] = value;
                markParamsChanged(index);
                Log.i(TAG, "[AGC]Use farVolumeGain value from server:" + params[FAR_VOLUME_GAIN]);
            }
            break;
        // Any earlier low-delay amount is undone first, so the new amount is subtracted from the
        // normalized delay rather than from an already reduced one.
        case AUDIOTRACK_LOWDELAY_IN_MS:
            Log.d(TAG, "[AEC]Get AUDIOTRACK_LOWDELAY_IN_MS parameter from server:" + value + " while previous value is " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
            // If the old value was in range, clearLowDelaySetting restores SYS_DELAY and sets this
            // slot to 0; if it was out of range, only the slot is zeroed.
            if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0) {
                clearLowDelaySetting();
            }
            // An out-of-range value leaves the slot at 0 after the clear above, or unchanged when
            // it was already 0 or below.
            if ((value <= 0) || (value > 100)) {
                Log.e(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
            } else {
                params[AUDIOTRACK_LOWDELAY_IN_MS] = value;
                // *** java part *** for low delay playing mode
                if (normalizedInitAecDelay > 0) {
                    // Example: normalized 180 with 60 ms gives SYS_DELAY 120; with 150 ms the
                    // value would be refused above, and with normalized 90 and 60 ms the result of
                    // 30 triggers a clear back to 90.
                    params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
                    if (params[SYS_DELAY] < 50) {
                        clearLowDelaySetting();
                        Log.e(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                    }
                    Log.d(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
                }
                // *** java part *** end
            }
            // Only SYS_DELAY is marked, not the low-delay slot itself.
            markParamsChanged(SYS_DELAY);
            break;
        // Every other in-range slot, including headset status, sample rates, device commands and
        // record parameters, is stored unconditionally.
        default:
            if (index < 0 || index >= NUM_OF_PARAMS) {
                Log.e(TAG, "[Params]Ignore out of range index: " + index + " value from server:" + value);
                break;
            }
            params[index] = value;
            markParamsChanged(index);
            Log.i(TAG, "[Params]Use index: " + index + " value from server:" + params[index]);
            break;
        }
        // Called on every path, including a skipped or ignored update with nothing marked.
        setAudioParams();
    }

    /**
     * Collects gaps between successive timestamps into 10 ms bands plus a max, a mean of gaps of 5
     * ms and above, and a fault count, and reports them as one packed int.
     */
    private class JitterStatistics {
        /**
         * Bands 0..20, the last one collecting every gap of about 205 ms or more.
         */
        public static final int NMAX = 21;
        public int counter[];
        public int max;
        public int num;
        public int sum;
        /**
         * 0 means no timestamp seen yet; a caller passing 0 leaves the next update as the first
         * one again.
         */
        public long prevTime;
        public int bufferFaultCount; // count occurrences of buffer under/over-run.
        public String name;
        /**
         * The counters are allocated before reset() fills them with zeros.
         */
        public JitterStatistics(String name) {
            counter = new int[NMAX];
            reset();
            this.name = name;
        }

        public void reset() {
            max = 0;
            num = 0;
            sum = 0;
            prevTime = 0;
            bufferFaultCount = 0;
            Arrays.fill(counter, 0);
        }

        /**
         * Records the gap since the previous call, along with a fault count for underruns or
         * overruns.
         */
        public void update(long elapsedRealtime, boolean bufferFault) {
            // The first timestamp only starts the clock: there is no gap yet, and its fault flag
            // is ignored.
            if (prevTime <= 0) {    // first update only records the time
                prevTime = elapsedRealtime;
                return;
            }
            // The clock may report a time earlier than the previous call.
            if (elapsedRealtime < prevTime) {
                // A timestamp going backwards is logged through android.util.Log.wtf and becomes
                // the new reference without being counted.
                android.util.Log.wtf(TAG, "SystemClock.elapsedRealtime() returns " + elapsedRealtime +
                        ", but previous call returns " + prevTime + ", which is oddly larger.");
                prevTime = elapsedRealtime;
                return;
            }
            if (bufferFault) {
                bufferFaultCount++;
            }
            // Gaps are assumed to fit in an int of milliseconds.
            int diff = (int)(elapsedRealtime - prevTime);
            // Example: 4 ms gives (0 + 1) / 2 = 0; 14 ms gives (2 + 1) / 2 = 1; 15 ms gives (3 +
            // 1) / 2 = 2, so band n covers about n * 10 ms.
            int idx = (diff / 0x5 + 1) / 0x2;  // rounded to the nearest 10ms band
            if (idx >= NMAX) {
                idx = NMAX - 1;
            }
            if (idx < 0) {
                idx = 0;
            }
            // Band counts include gaps under 5 ms, but num and sum below do not.
            counter[idx]++;
            if (max < diff) {
                max = diff;
            }
            // Gaps of 5 ms and above fall in band 1 or higher, so num equals the total of bands
            // 1..20 and the typical-band percentage cannot exceed 100.
            if (diff >= 0x5) { // only count abnormal samples (over 5ms)
                num++;
                sum += diff;
            }
            prevTime = elapsedRealtime;
        }

        /**
         * Packs max, mean or fault count, typical-band share and typical band into one decimal
         * int; callers in this class reset the statistics after reading it.
         */
        public int getReportNumber() {
            // find most typical band among arrays, [1, NMAX)
            int typical = 0;
            int typN = 0;
            for (int i = 1; i < NMAX; i++) {
                if (counter[i] > typN) {
                    typical = i;
                    typN = counter[i];
                }
            }
            // clamp to the last band and sum everything from there to the end.
            if (typical >= NMAX) {
                typical = NMAX - 1;
                typN = 0;
                for (int i = typical; i < NMAX; i++) {
                    typN += counter[i];
                }
            }

            // With num 0, mean and share stay 0, which avoids dividing by zero.
            int mean = 0;         // avoid frequent operations on float.
            int typPerc = 0;
            if(num != 0) {
                // Example: 80 of 100 counted gaps in the typical band gives 80.
                typPerc = typN * 100 / num;
                mean = sum / num;       // just a reference to give a hint.
            }

            // Each field gets three decimal digits except the share (two digits) and the band (the
            // top digits).
            final int b = 1000;
            int b0 = max > b-1 ? b-1 : max;
            int b1;
            // The second field carries the mean gap when no faults occurred, and the fault count
            // otherwise.
            if (bufferFaultCount == 0) {
                b1 = mean > b-1 ? b-1 : mean;
            } else {
                b1 = bufferFaultCount > b-1 ? b-1 : bufferFaultCount;
                b1 = b1 < 0 ? 0 : b1;
            }
            int b2 = typPerc > 99 ? 99 : typPerc;
            int b3 = typical;
            // Example: max 35, mean 21, share 80, band 2 gives 35 + 21000 + 80000000 + 200000000 =
            // 280021035; band 20 with all fields at their caps gives 2099999999, which still fits
            // in an int.
            int result = (b0 + b * b1 + b * b * b2 + 100000000 * b3);
            if (bufferFaultCount == 0) {
                Log.e(TAG, name + " Report: typical=" + typical + ", at " + typPerc + "%, mean=" + mean + ", max=" + max + ", result=" + result);
            } else {
                // A negative result tells the reader that the second field is a fault count rather
                // than a mean.
                result = -result;       // buffer faults are reported as a negative value.
                Log.e(TAG, name + " Report: typical=" + typical + ", at " + typPerc + "%, bufferFault=" + bufferFaultCount + ", max=" + max + ", result=" + result);
            }
            return result;
        }
    }
    /**
     * One instance per direction; each one is fed by its update method and cleared when its report
     * is read.
     */
    private JitterStatistics playJitterStat = new JitterStatistics("PlayJitter");
    private JitterStatistics recordJitterStat = new JitterStatistics("RecordJitter");

    /**
     * The flag counts as a fault; the first call after a reset only sets the reference time.
     */
    public void updatePlayerWriteTime(long playTime, boolean bufferUnderrun) {
        playJitterStat.update(playTime, bufferUnderrun);
    }
    public void updateRecorderReadTime(long recordTime, boolean bufferOverflow) {
        recordJitterStat.update(recordTime, bufferOverflow);
    }
    public void resetPlayerWriteTime() {
        playJitterStat.reset();
    }
    public void resetRecorderReadTime() {
        recordJitterStat.reset();
    }

    /**
     * Each report covers only the interval since the previous report, because the statistics are
     * cleared right after reading.
     */
    public int getPlayBufferJitterFromJava() {
        int ret = playJitterStat.getReportNumber();
        playJitterStat.reset();
        return ret;
    }
    public int getRecordBufferJitterFromJava() {
        int ret = recordJitterStat.getReportNumber();
        recordJitterStat.reset();
        return ret;
    }
    /**
     * Returns 1 or 0 from the per-model audio profile.
     */
    public int getAudioEnableTrafficShaperFromJava() {
        return (ModelAudioProfiles.isAudioEnableTrafficShaper()) ? 1 : 0;
    }

    /**
     * Queries an integer value of the given type.
     *
     * @return value given in the query type. if query type is non-existent, return err_value.
     */
    public static int getIntParamFromJava(int type, int err_value) {
        // Unknown query codes return err_value unchanged; every known one reads from the
        // singleton, which init must have created.
        int ret = err_value;
        switch (type) {
        case CGET_PLAY_BUFFER_JITTER:
            // Reading a jitter report also clears that direction's statistics.
            ret = instance.getPlayBufferJitterFromJava();
            break;
        case CGET_RECORD_BUFFER_JITTER:
            ret = instance.getRecordBufferJitterFromJava();
            break;
        case CGET_AUDIO_ENABLE_TRAFFIC_SHAPER:
            ret = instance.getAudioEnableTrafficShaperFromJava();
            break;
        case CGET_AUDIOTRACK_LOWDELAY_IN_MS:
            ret = instance.params[AUDIOTRACK_LOWDELAY_IN_MS];
            break;
        case CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER:
            ret = instance.shouldAudioPlayWaitOrder();
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Returns 0 when no device manager exists yet, which keeps the answer defined before audio
     * starts.
     */
    private int shouldAudioPlayWaitOrder() {
        AudioDeviceManager adm = AudioDeviceManager.instance();
        return ((adm != null) && (adm.shouldWaitOrder(0))) ? 1 : 0;
    }

    /**
     * Passes OpenSL commands to the device manager; the return is -1 for unknown codes or a
     * missing manager, except for the playing code.
     */
    public static int setIntParamToJava(int type, int value) {
        Log.d(TAG, "setIntParamToJava(" + type + ", " + value + ")");
        AudioDeviceManager adm = AudioDeviceManager.instance();
        int ret = -1;
        switch (type) {
        case CSET_OPENSL_PLAY_STREAM_TYPE:
            if (adm != null) {
                ret = adm.setOpenslPlayStreamType(value);
            }
            break;
        // A positive value turns on looping and solo for the OpenSL stream type; zero or less
        // turns both off, and the recorder may be marked for reset.
        case CSET_OPENSL_PLAYING:
            Log.d(TAG, "CSET Opensl Playing :" + value);
            if (adm != null) {
                adm.setPlayerLooping(value > 0);
                adm.setStreamSolo(adm.getOpenslPlayStreamType(), value > 0);
                adm.markRecorderForResetIfNeeded();
            }
            // The value is echoed back even when no device manager exists.
            ret = value;
        default:
            break;
        }
        return ret;
    }

    /**
     * Adds the signed delta to the running total and returns 1.
     */
    public int setPlayRecBalance(int num) {
        mPlayRecBalance += num;
        return 1;
    }
    public int getPlayRecBalance() {
        return mPlayRecBalance;
    }

    // Returns 1 if the native init delay matches params[SYS_DELAY], -1 otherwise.
    public int checkAudioParamsAecDelay() {
        // Asks native code for the delay it was initialised with and compares it with SYS_DELAY.
        int presetAecDelay = 0;
        presetAecDelay = fetchAecInitDelay();
        Log.d(TAG, "fetchAecInitDelay = " + presetAecDelay + " and params[SYS_DELAY] = " + params[SYS_DELAY]);
        if (presetAecDelay != params[SYS_DELAY]) {
            return -1;
        }
        return 1;
    }

    /**
     * Drops low-delay playback and restores SYS_DELAY to the normalized delay, or to -1 when none
     * is known.
     */
    public void clearLowDelaySetting() {
        // An out-of-range slot is only zeroed, and SYS_DELAY keeps its current value.
        if ((params[AUDIOTRACK_LOWDELAY_IN_MS] <= 0) || (params[AUDIOTRACK_LOWDELAY_IN_MS] > 100)) {
            Log.e(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
            params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
            return;
        }
        // Example: normalized 180 with low-delay 40 (SYS_DELAY 140) restores 180; with no
        // normalized delay, SYS_DELAY becomes -1 so that a server delay can be accepted later.
        if (normalizedInitAecDelay > 0) {
            params[SYS_DELAY] = normalizedInitAecDelay;
            Log.d(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);
            params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
        } else {
            params[SYS_DELAY] = -1;
            Log.d(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);
            params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
        }
    }


    /**
     * Values outside -1..2 are ignored without pushing anything.
     */
    public void setHeadsetStatus(int status){
        if (status >= HEADSETSTATUS_UNPREPARED && status <= HEADSETSTATUS_WITH_MIC) {
            setParamsFromIndex(HEADSET_STATUS, status);
        }
    }

    /**
     * Stored through setParamsFromIndex, so the value is pushed right away without any range
     * check.
     */
    public void setAudioTrackSampleRate(int samplerate){
        setParamsFromIndex(AUDIOTRACK_SAMPLE_RATE, samplerate);
    }
    public void setDecoderOutputSampleRate(int samplerate){
        setParamsFromIndex(DECODER_OUTPUT_SAMPLERATE, samplerate);
    }
    /**
     * Combines the new command bits with any still pending; example: 0x1 followed by 0x10 leaves
     * 0x11.
     */
    public void writeAudioDeviceCommand(int command) {
        setParamsFromIndex(AUDIO_DEVICE_COMMAND, params[AUDIO_DEVICE_COMMAND] | command);
    }
    /**
     * Packs the rate into the low 16 bits and the channel count into bits 16..19.
     */
    public void setRecordSampleRateAndChannelCount(int sampleRate, int channelCount) {
        // Rates above 65535 lose their high bits; 48000 (0xBB80) still fits.
        int t = 0 | (0xffff & sampleRate);
        // Example: 16000 Hz with 1 channel gives 0x3E80 | 0x10000 = 0x13E80, the same as the
        // initializer default.
        t |= (channelCount & 0x0f) << 16;
        setParamsFromIndex(RECORD_PARAMS, t);
    }

    /**
     * Used by storeAudioParams to read native values into params before the save steps read them.
     */
    private native void getAudioParams();
    /**
     * Called after each group of markParamsChanged calls to push the marked slots to native code.
     */
    private native void setAudioParams();
    /**
     * Used only by checkAudioParamsAecDelay.
     */
    private native int fetchAecInitDelay();
    private native void disableLowVoiceSuppression();
    private native void enableLowVoiceSuppression();
}
