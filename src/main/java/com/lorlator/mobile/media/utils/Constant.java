/*
 * Integer codes shared by the audio and video layers: on and off states, configuration keys,
 * thread identifiers and a block of numbered audio parameter keys. Several groups reuse the same
 * numbers, so a value only has a meaning together with the set it is read from.
 */
package com.lorlator.mobile.media.utils;

public final class Constant {

    /**
     * VIDEO_ON and AUDIO_ON are both 0, so an on state adds no bits when these values are OR-ed
     * together; the off values 1, 2 and 4 are distinct powers of two and do not overlap.
     */
    public static final int VIDEO_ON = 0;
    public static final int AUDIO_ON = 0;

    public static final int VIDEO_OFF = 2;
    public static final int AUDIO_OFF = 1;
    public static final int TEXT_OFF = 4;

    /**
     * The keys in this block take the values 1 to 13, and 1 is used twice: KEY_DEVICE_NO and
     * KEY_AEC_MODE_EARPHONE are equal, and KEY_AEC_MODE_LOUDSPEAKER is 2.
     */
    public static final int KEY_DEVICE_NO = 1;
    /**
     * 103 and 104 are the same ints as KEY_AUDIO_PARAM_3 and KEY_AUDIO_PARAM_4 below.
     */
    public static final int KEY_NEAR_MICIN_BOOST = 103;
    public static final int KEY_FAR_SPEAKER_OUT_BOOST = 104;
    public static final int KEY_AUDIO_VOICE_COMMUNICATION = 4;
    public static final int KEY_AUDIO_STEREO_PLAYER = 3;
    public static final int KEY_AUDIO_FAR_VOLUME_GAIN = 7;
    public static final int KEY_AUDIO_VOICE_CALL = 8;
    public static final int KEY_AUDIO_MODE_IN_CALL = 6;
    public static final int KEY_OPENSL_ENABLE = 9;
    public static final int KEY_AEC_MODE_EARPHONE = 1;
    public static final int KEY_AEC_MODE_LOUDSPEAKER = 2;
    public static final int KEY_AUDIO_AEC_INIT_DELAY = 5;

    public static final int KEY_OPENSL_SAMPLE_RATE = 10;
    public static final int KEY_OPENSL_MIN_BUFFER_SIZE = 11;
    public static final int KEY_OPENSL_RING_BUFFER_SIZE = 12;
    public static final int KEY_OPENSL_AEC_DELAY = 13;

    /**
     * These are negative and two apart, and no other constant here is negative, so they never
     * equal a key.
     */
    public static final int THREAD_RECORD_ENCODE = -10;
    public static final int THREAD_AUDIO_PLAYER = -12;
    public static final int THREAD_MIX_PLAYER = -14;

    public static final int GET_CALL_CONFIG_VERSION = 0;


    /**
     * Fifty consecutive keys follow the rule KEY_AUDIO_PARAM_n = 100 + n and cover 101 to 150; for
     * example, KEY_AUDIO_PARAM_23 is 123.
     */
    public static final int KEY_AUDIO_PARAM_1 = 101;
    public static final int KEY_AUDIO_PARAM_2 = 102;
    public static final int KEY_AUDIO_PARAM_3 = 103;
    public static final int KEY_AUDIO_PARAM_4 = 104;
    public static final int KEY_AUDIO_PARAM_5 = 105;
    public static final int KEY_AUDIO_PARAM_6 = 106;
    public static final int KEY_AUDIO_PARAM_7 = 107;
    public static final int KEY_AUDIO_PARAM_8 = 108;
    public static final int KEY_AUDIO_PARAM_9 = 109;
    public static final int KEY_AUDIO_PARAM_10 = 110;

    public static final int KEY_AUDIO_PARAM_11 = 111;
    public static final int KEY_AUDIO_PARAM_12 = 112;
    public static final int KEY_AUDIO_PARAM_13 = 113;
    public static final int KEY_AUDIO_PARAM_14 = 114;
    public static final int KEY_AUDIO_PARAM_15 = 115;
    public static final int KEY_AUDIO_PARAM_16 = 116;
    public static final int KEY_AUDIO_PARAM_17 = 117;
    public static final int KEY_AUDIO_PARAM_18 = 118;
    public static final int KEY_AUDIO_PARAM_19 = 119;
    public static final int KEY_AUDIO_PARAM_20 = 120;

    public static final int KEY_AUDIO_PARAM_21 = 121;
    public static final int KEY_AUDIO_PARAM_22 = 122;
    public static final int KEY_AUDIO_PARAM_23 = 123;
    public static final int KEY_AUDIO_PARAM_24 = 124;
    public static final int KEY_AUDIO_PARAM_25 = 125;
    public static final int KEY_AUDIO_PARAM_26 = 126;
    public static final int KEY_AUDIO_PARAM_27 = 127;
    public static final int KEY_AUDIO_PARAM_28 = 128;
    public static final int KEY_AUDIO_PARAM_29 = 129;
    public static final int KEY_AUDIO_PARAM_30 = 130;

    public static final int KEY_AUDIO_PARAM_31 = 131;
    public static final int KEY_AUDIO_PARAM_32 = 132;
    public static final int KEY_AUDIO_PARAM_33 = 133;
    public static final int KEY_AUDIO_PARAM_34 = 134;
    public static final int KEY_AUDIO_PARAM_35 = 135;
    public static final int KEY_AUDIO_PARAM_36 = 136;
    public static final int KEY_AUDIO_PARAM_37 = 137;
    public static final int KEY_AUDIO_PARAM_38 = 138;
    public static final int KEY_AUDIO_PARAM_39 = 139;
    public static final int KEY_AUDIO_PARAM_40 = 140;

    public static final int KEY_AUDIO_PARAM_41 = 141;
    public static final int KEY_AUDIO_PARAM_42 = 142;
    public static final int KEY_AUDIO_PARAM_43 = 143;
    public static final int KEY_AUDIO_PARAM_44 = 144;
    public static final int KEY_AUDIO_PARAM_45 = 145;
    public static final int KEY_AUDIO_PARAM_46 = 146;
    public static final int KEY_AUDIO_PARAM_47 = 147;
    public static final int KEY_AUDIO_PARAM_48 = 148;
    public static final int KEY_AUDIO_PARAM_49 = 149;
    public static final int KEY_AUDIO_PARAM_50 = 150;


    /*
     * Audio param index
     */
    public static final int KEY_AUDIOTRACK_USE_STREAM_MUSIC = 101;
    /**
     * The named audio param indexes are aliases into the 101 to 150 range, and each one equals a
     * numbered key: KEY_AUDIOTRACK_USE_STREAM_MUSIC is KEY_AUDIO_PARAM_1 and KEY_AUDIO_START_ORDER
     * is KEY_AUDIO_PARAM_23. They are not listed in ascending order, so check which numbers are
     * taken before adding another.
     */
    public static final int KEY_AUDIO_COMFORT_NOISE_DB = 102;
    public static final int KEY_ADM_PLAY_BLOCK_NUM = 108;
    public static final int KEY_ADM_RECORD_BLOCK_NUM = 109;
    public static final int KEY_AUDIO_RECORD_MIC_TYPE = 116;
    public static final int KEY_AUDIO_START_ORDER = 123;
    public static final int KEY_RESET_RECORDER_ON_AUDIOTRACK_UP = 114;
    public static final int KEY_RECORD_CHANNEL_CONFIG = 115;
    public static final int KEY_ENABLE_TRAFFIC_SHAPER = 112;

    public static final int KEY_EARPHONE_VOLUME_SOFT_ADJUST = 118;
    public static final int KEY_SPEAKER_VOLUME_SOFT_ADJUST = 119;
    public static final int KEY_OPENSL_PLAY_PARAMS = 121;
    public static final int KEY_OPENSL_RECORD_PARAMS = 122;
    public static final int KEY_USE_SWITCH_SPEAKER_ON_THEN_OFF = 124;
    /**
     * The remaining keys are hexadecimal and lie far above the 101 to 150 range: 0x1015 is 4117,
     * 0x1017 is 4119 and 0x1019 is 4121, while 0x1020 is 4128, so the hex spelling skips 0x101A to
     * 0x101F.
     */
    public static final int KEY_AUDIO_CONG_AVOID_ENABLE = 0x1017;
    public static final int KEY_AUDIO_RS_ENABLE = 0x1015;
    public static final int KEY_NEW_JITTER_ALGO = 0x1016;
    public static final int KEY_VIDEO_IOS_HARDWARE_CODEC_ENABLE = 0x1018;
    public static final int KEY_VIDEO_IOS_NEW_HARDWARE_CODEC_ENABLE = 0x1020;
    public static final int KEY_VIDEO_CONG_MODE = 0x1019;
}
