/*
 * Holds process-wide SDK settings as static fields, plus a ConfigList of audio options that is
 * loaded from and saved to the LorlaTorData key/byte-array store. init reads each key and decodes
 * it: single bytes, {1} or {0} booleans, five-byte OpenSL records and a four-byte little-endian
 * int. save writes the same keys in the same encoding. reset restores the network types and the
 * compact-header flag, and it runs once when the class is initialized. Listeners on ConfigList run
 * only when notifyConfigChanged is called, not from init or save.
 */
package com.lorlator.mobile.util;

import com.lorlator.mobile.audio.LorlaTorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkEnvironment {

    public static String appFilesDir = "";

    /**
     * Atomic, so reads and writes from different threads see the latest value; reset sets it back
     * to true.
     */
    public static AtomicBoolean fixCompactHeader = new AtomicBoolean(true);

    /**
     * Both network types are set to 5 by reset, which runs at class initialization, so they never
     * read as the int default 0 afterwards.
     */
    public static int localNetType;
    public static int remoteNetType;

    public static String configOutputDir = "";
    public static String debugOutputDir = "";
    public static boolean debugFileOutputDirInit = false;

    /**
     * Touches only the network types and the compact-header flag; CONFIG and the directory fields
     * keep their values.
     */
    public static void reset() {
        localNetType = 5;
        remoteNetType = 5;

        fixCompactHeader.set(true);
    }

    public static ConfigList CONFIG = new ConfigList();
    static {
        // Static initializers run in textual order, so CONFIG already exists when reset runs here.
        reset();
    }

    /**
     * Public fields hold the current audio options; the initial values below stay in effect until
     * init finds a usable stored value for their key.
     */
    public static class ConfigList {

        public static interface IConfigChangeListener {
            public void onConfigChanged();
        }

        private static final String AUDIO_RECORD_CHANNEL_CONFIG = "audio_record_channel";
        private static final String AUDIO_RECORD_MIC_TYPE = "audio_record_mic_type";
        private static final String AUDIO_COMFORT_NOISE_DB = "comfort_noise_db";
        private static final String USE_ADM_RECORD_BLOCK_NUM = "adm_record_block_num";
        private static final String USE_ADM_PLAY_BLOCK_NUM = "adm_play_block_num";
        private static final String RESET_RECORDER_ON_AUDIOTRACK_UP = "reset_recorder";
        private static final String USE_SWITCH_SPEAKER_ON_THEN_OFF = "audio_use_switch_speaker_on_then_off";
        private static final String USE_STEREO = "audio_stereo";
        private static final String USE_VOICE_CALL = "audio_voice_call";
        private static final String USE_STREAM_MUSIC = "use_stream_music";
        private static final String USE_VOICE_COMM = "audio_voice_comm";
        private static final String USE_MODE_INCALL = "audio_mode_incall";
        private static final String OPENSL_PLAY_PARAMS = "opensl_play_params";
        private static final String OPENSL_RECORD_PARAMS = "opensl_record_params";
        public static final String AUDIO_ORDER_MODE_RECORD_PLAY = "order_mode_record_play";

        /**
         * The only arrays save writes for booleans; parseBoolean treats any array other than
         * exactly {1} as false.
         */
        private static final byte[] BYTE_TRUE = new byte[] { 1 };
        private static final byte[] BYTE_FALSE = new byte[] { 0 };

        public boolean audioUseStereo = false;
        public boolean audioDoNotUseStereo = false;

        public boolean audioUseVoiceComm = false;
        public byte audioUseModeInCall = 0;

        public boolean audioUseVoiceCall = false;
        public boolean audioUseSwitchSpeakerOnThenOff = false;

        public byte audioTrackUseStreamMusic = 0;
        public boolean audioTrackDoNotUseStreamMusic = false;

        /**
         * Kept unless the store holds comfort_noise_db; init copies that first byte unchanged, so
         * any value from -128 to 127 can be loaded.
         */
        public byte audioComfortNoiseDB = -66;

        public boolean resetRecorderOnAudioTrackUp = false;

        public byte audioRecordChannelConfig = 0;
        public byte audioRecordMicType = 0;
        /**
         * Both block counts stay 0 unless init finds a stored value from 1 to 49.
         */
        public byte admRecordBlockNum = 0;
        public byte admPlayBlockNum = 0;

        // opensl audio params
        public byte useOpenslPlay = 0;
        /**
         * These four play defaults stay in place when init finds no valid OpenSL play record; in
         * that case only useOpenslPlay is set to 0.
         */
        public byte openslPlaySampleRateInKHz = 44;
        public byte openslPlayMinBufSizeIn10ms = 4;
        public byte openslPlayRingBufSizeIn10ms = 8;
        public byte openslPlayChannelMask = 4;

        public byte useOpenslRecord = 0;
        public byte openslRecordSampleRateInKHz = 16;
        public byte openslRecordMinBufSizeIn10ms = 4;
        public byte openslRecordRingBufSizeIn10ms = 8;
        public byte openslRecordSource = 1;

        /**
         * Never negative after init, because negative decoded values are clamped to 0.
         */
        public int audioStartOrderMRP = 0;

        /**
         * Decodes up to four bytes as a little-endian int, and ignores any bytes past the fourth;
         * null gives 0. Example: {2, 1} gives 2 | (1 << 8) = 258. Missing high bytes count as
         * zero.
         */
        private int bytesToint(byte[] fourBytes) {
            int t = 0;
            if (fourBytes == null) return t;
            for(int i=0; i<fourBytes.length; i++) {
                if (i >= 4) break;
                t |= (fourBytes[i] & 0xFF) << (i * 8);
            }
            return t;
        }

        /**
         * Inverse of bytesToint: it always returns four bytes, lowest byte first. For example, 258
         * gives {2, 1, 0, 0}. The & 0xFF after each shift discards sign bits that the arithmetic
         * shift copies in.
         */
        private byte[] intToBytes(int i) {
            byte[] b=new byte[4];
            b[0] = (byte) (i & 0xFF);
            b[1] = (byte) ((i & 0xFF00) >> 8 & 0xFF);
            b[2] = (byte) ((i & 0xFF0000) >> 16 & 0xFF);
            b[3] = (byte) ((i & 0xFF000000) >> 24 & 0xFF);
            return b;
        }

        /**
         * Reads every key from the store. Booleans become false when their key is missing. Most
         * byte fields keep their previous value when their key is missing or rejected.
         */
        public void init() {
            audioUseStereo = parseBoolean(LorlaTorData.inst().get(USE_STEREO));
            audioUseVoiceComm = parseBoolean(LorlaTorData.inst().get(USE_VOICE_COMM));
            byte[] audioMode = LorlaTorData.inst().get(USE_MODE_INCALL);
            if (audioMode != null) {
                // Only the first byte is read, and any further bytes are ignored.
                audioUseModeInCall = audioMode[0];
            }

            audioUseSwitchSpeakerOnThenOff = parseBoolean(LorlaTorData.inst().get(USE_SWITCH_SPEAKER_ON_THEN_OFF));
            audioUseVoiceCall = parseBoolean(LorlaTorData.inst().get(USE_VOICE_CALL));

            byte[] atusm = LorlaTorData.inst().get(USE_STREAM_MUSIC);
            if (atusm != null) {
                audioTrackUseStreamMusic = atusm[0];
            }

            byte[] cndb = LorlaTorData.inst().get(AUDIO_COMFORT_NOISE_DB);
            if (cndb != null) {
                audioComfortNoiseDB = cndb[0];
            }

            resetRecorderOnAudioTrackUp = parseBoolean(LorlaTorData.inst().get(RESET_RECORDER_ON_AUDIOTRACK_UP));

            byte[] play_block_num = LorlaTorData.inst().get(USE_ADM_PLAY_BLOCK_NUM);
            // Values outside 1..49 leave admPlayBlockNum unchanged, so a stored 0 does not reset
            // it.
            if (play_block_num != null && play_block_num[0] > 0 && 50 > play_block_num[0]) {
                admPlayBlockNum = play_block_num[0];
            }

            byte[] record_block_num = LorlaTorData.inst().get(USE_ADM_RECORD_BLOCK_NUM);
            if (record_block_num != null && record_block_num[0] > 0 && 50 > record_block_num[0]) {
                admRecordBlockNum = record_block_num[0];
            }

            byte[] rec_channel = LorlaTorData.inst().get(AUDIO_RECORD_CHANNEL_CONFIG);
            if (rec_channel != null) {
                audioRecordChannelConfig = rec_channel[0];
            }

            byte[] rec_mic = LorlaTorData.inst().get(AUDIO_RECORD_MIC_TYPE);
            if (rec_mic != null) {
                audioRecordMicType = rec_mic[0];
            } else {
                audioRecordMicType = 0;
            }

            byte[] slpp = LorlaTorData.inst().get(OPENSL_PLAY_PARAMS);
            // The record must be exactly five bytes, in the same order save writes them. A wrong
            // length or a zero first byte clears only useOpenslPlay, and the other four play
            // fields keep their earlier values.
            if (slpp == null || slpp.length != 5 || slpp[0] == 0) {
                useOpenslPlay = 0;
            } else {
                useOpenslPlay = slpp[0];
                openslPlaySampleRateInKHz = slpp[1];
                openslPlayMinBufSizeIn10ms = slpp[2];
                openslPlayRingBufSizeIn10ms = slpp[3];
                openslPlayChannelMask = slpp[4];
            }

            byte[] slrp = LorlaTorData.inst().get(OPENSL_RECORD_PARAMS);
            // Same five-byte rule as the play record; a rejected record clears only
            // useOpenslRecord.
            if (slrp == null || slrp.length != 5 || slrp[0] == 0) {
                useOpenslRecord = 0;
            } else {
                useOpenslRecord = slrp[0];
                openslRecordSampleRateInKHz = slrp[1];
                openslRecordMinBufSizeIn10ms = slrp[2];
                openslRecordRingBufSizeIn10ms = slrp[3];
                openslRecordSource = slrp[4];
            }

            byte[] aso = LorlaTorData.inst().get(AUDIO_ORDER_MODE_RECORD_PLAY);
            // A missing key gives 0. Four bytes with the top bit set decode to a negative number
            // and are clamped to 0. For example, {0, 0, 0, (byte) 0x80} gives Integer.MIN_VALUE,
            // which becomes 0.
            audioStartOrderMRP = bytesToint(aso);
            if (audioStartOrderMRP < 0)
                audioStartOrderMRP = 0;
        }

        /**
         * Writes every field that init reads, including values init would reject. A stored block
         * count of 0 is therefore written but ignored on the next init.
         */
        public void save() {
            LorlaTorData.inst().put(USE_STEREO, composeBoolean(audioUseStereo));
            LorlaTorData.inst().put(USE_VOICE_COMM, composeBoolean(audioUseVoiceComm));
            LorlaTorData.inst().put(USE_MODE_INCALL, new byte[]{ audioUseModeInCall });

            LorlaTorData.inst().put(USE_SWITCH_SPEAKER_ON_THEN_OFF, composeBoolean(audioUseSwitchSpeakerOnThenOff));
            LorlaTorData.inst().put(USE_VOICE_CALL, composeBoolean(audioUseVoiceCall));
            LorlaTorData.inst().put(USE_STREAM_MUSIC, new byte[]{ audioTrackUseStreamMusic });
            LorlaTorData.inst().put(AUDIO_COMFORT_NOISE_DB, new byte[]{ audioComfortNoiseDB });
            LorlaTorData.inst().put(RESET_RECORDER_ON_AUDIOTRACK_UP, composeBoolean(resetRecorderOnAudioTrackUp));
            LorlaTorData.inst().put(USE_ADM_RECORD_BLOCK_NUM, new byte[]{ admRecordBlockNum});
            LorlaTorData.inst().put(USE_ADM_PLAY_BLOCK_NUM, new byte[]{ admPlayBlockNum});
            LorlaTorData.inst().put(AUDIO_RECORD_CHANNEL_CONFIG, new byte[]{ audioRecordChannelConfig});
            LorlaTorData.inst().put(AUDIO_RECORD_MIC_TYPE, new byte[]{ audioRecordMicType});
            LorlaTorData.inst().put(OPENSL_PLAY_PARAMS, new byte[]{ useOpenslPlay, openslPlaySampleRateInKHz, openslPlayMinBufSizeIn10ms,
                openslPlayRingBufSizeIn10ms, openslPlayChannelMask });
            LorlaTorData.inst().put(OPENSL_RECORD_PARAMS, new byte[]{ useOpenslRecord, openslRecordSampleRateInKHz, openslRecordMinBufSizeIn10ms,
                openslRecordRingBufSizeIn10ms, openslRecordSource });
            LorlaTorData.inst().put(AUDIO_ORDER_MODE_RECORD_PLAY, intToBytes(audioStartOrderMRP));
        }

        private boolean parseBoolean(byte[] value) {
            // Only an exact one-byte {1} is true: {2}, {1, 0} and an empty array all give false.
            return value == null ? false : Arrays.equals(BYTE_TRUE, value);
        }

        private byte[] composeBoolean(boolean value) {
            return value ? BYTE_TRUE : BYTE_FALSE;
        }

        /**
         * Entries are not checked for duplicates, so a listener added twice is called twice per
         * notification; remove drops only the first matching entry.
         */
        private List<IConfigChangeListener> mListeners = new ArrayList<IConfigChangeListener>();

        public void addConfigChangeListener(IConfigChangeListener listener) {
            mListeners.add(listener);
        }

        public void removeConfigChangeListener(IConfigChangeListener listener) {
            mListeners.remove(listener);
        }

        /**
         * Calls each listener in registration order on the calling thread.
         */
        public void notifyConfigChanged() {
            for(IConfigChangeListener listener : mListeners) {
                listener.onConfigChanged();
            }
        }
    }

}
