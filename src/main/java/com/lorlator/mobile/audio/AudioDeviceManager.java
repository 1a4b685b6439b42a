/*
 * Keeps one process-wide audio state for a call. It chooses play and record parameters (stream,
 * sample rate, channels, sample size and source) for the speakerphone, built-in earpiece, wired
 * headset or Bluetooth SCO, and moves the system audio mode and route to match. Every route change
 * goes through changeSpeakerType, which runs the blocking switch on a new worker thread and
 * replays, as one change, any requests that arrived while it was busy or the call was not ready.
 * Broadcast receivers for headset plugs and SCO state fill shared fields that the worker reads and
 * waits on. An optional start-order table holds back the first mode set until the play or record
 * jobs ranked ahead of it report finished.
 */
package com.lorlator.mobile.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The constructor stores itself as the static instance that instance() returns. onDestroy undoes
 * the receivers, mode and SCO link that it and later route changes set up.
 */
public class AudioDeviceManager {
	// Audio focus states
	public static final int AUDIOFOCUS_LOST = 0;
	/**
	 * Values that the focus listener at the end stores in mAudioFocusStatus. Every platform gain
	 * variant maps to AUDIOFOCUS_GAIN.
	 */
	public static final int AUDIOFOCUS_GAIN = 1;
	public static final int AUDIOFOCUS_LOST_TRANSIENT = 2;
	public static final int AUDIOFOCUS_LOST_TRANSIENT_CAN_DUCK = 3;

	// Play device types
	public static final int PLAY_DEVICE_SPEAKERPHONE = 0;
	public static final int PLAY_DEVICE_EARPHONE = 1;
	public static final int PLAY_DEVICE_WIRED_HEADSET = 2;
	public static final int PLAY_DEVICE_WIRED_EARPIECE = 3;
	public static final int PLAY_DEVICE_BLUETOOTH_SCO = 4;

	// Record device types
	public static final int RECORD_DEVICE_MIC_SPEAKER = 0;
	public static final int RECORD_DEVICE_MIC_EARPHONE = 1;
	public static final int RECORD_DEVICE_WIRED_HEADSET = 2;
	public static final int RECORD_DEVICE_WIRED_EARPIECE = 3;
	public static final int RECORD_DEVICE_BLUETOOTH_SCO = 4;

	// Play sample config
	public static final int PLAY_SAMPLE_RATE_8K = 8000;
	public static final int PLAY_SAMPLE_RATE_16K = 16000;
	public static final int PLAY_SAMPLE_RATE_44K1 = 44100;
	public static final int PLAY_SAMPLE_RATE_48K = 48000;

	/**
	 * These masks equal the platform's AudioFormat.CHANNEL_OUT_STEREO and CHANNEL_OUT_MONO, so
	 * they go straight into AudioTrack.getMinBufferSize.
	 */
	public static final int PLAY_CHANNEL_STEREO = 12;
	public static final int PLAY_CHANNEL_MONO = 4;

	/**
	 * These equal AudioFormat.ENCODING_PCM_8BIT and ENCODING_PCM_16BIT.
	 */
	public static final int PLAY_SAMPLE_8BIT = 3;
	public static final int PLAY_SAMPLE_16BIT = 2;

	// record sample config
	public static final int RECORD_SAMPLE_RATE_8K = 8000;
	public static final int RECORD_SAMPLE_RATE_16K = 16000;
	public static final int RECORD_SAMPLE_RATE_48K = 48000;
	public static final int RECORD_SAMPLE_RATE_44K1 = 44100;

	// For record channel assignment
	public static final int RECORD_CHANNEL_STEREO = 12;
	/**
	 * The two masks equal AudioFormat.CHANNEL_IN_STEREO and CHANNEL_IN_MONO. The SOLE, LEFT, RIGHT
	 * and BOTH values that follow are not masks; they are the channel selection kept in
	 * mRecordChannelSelect.
	 */
	public static final int RECORD_CHANNEL_MONO = 16;
	public static final int RECORD_CHANNEL_SOLE = 0;
	public static final int RECORD_CHANNEL_LEFT = 1;
	public static final int RECORD_CHANNEL_RIGHT = 2;
	public static final int RECORD_CHANNEL_BOTH = 3;

	public static final int RECORD_SAMPLE_8BIT = 3;
	public static final int RECORD_SAMPLE_16BIT = 2;

	/**
	 * These source numbers equal the platform's MediaRecorder.AudioSource DEFAULT, MIC, VOICE_CALL
	 * and VOICE_COMMUNICATION values.
	 */
	public static final int RECORD_SOURCE_DEFAULT = 0;
	public static final int RECORD_SOURCE_MIC = 1;
	public static final int RECORD_SOURCE_VOICE_CALL = 4;
	@SuppressLint("InlinedApi")
	public static final int RECORD_SOURCE_VOICE_COMM = 7;

	// volume stream type used for setStreamVolume
	public static final int VOLUME_STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	public static final int VOLUME_STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	public static final int VOLUME_STREAM_BLUETOOTH_SCO = AudioManager.STREAM_BLUETOOTH_SCO;
	public static final int VOLUME_STREAM_DEFAULT = AudioManager.USE_DEFAULT_STREAM_TYPE;

	// play types
	public static final int PLAY_STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	public static final int PLAY_STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	public static final int PLAY_STREAM_RING = AudioManager.STREAM_RING;
	public static final int PLAY_STREAM_BLUETOOTH_SCO = AudioManager.STREAM_BLUETOOTH_SCO;

	@SuppressLint("InlinedApi")
	public static final int MODE_COMMUNICATION = AudioManager.MODE_IN_COMMUNICATION;
	public static final int MODE_NORMAL = AudioManager.MODE_NORMAL;
	public static final int MODE_VOICE_CALL = AudioManager.MODE_IN_CALL;
	public static final int MODE_DEFAULT = 14;

	public static final int SL_ANDROID_RECORDING_PRESET_NONE = 0x00000000;
	public static final int SL_ANDROID_RECORDING_PRESET_GENERIC = 0x00000001;
	public static final int SL_ANDROID_RECORDING_PRESET_CAMCORDER = 0x00000002;
	public static final int SL_ANDROID_RECORDING_PRESET_VOICE_RECOGNITION = 0x00000003;
	public static final int SL_ANDROID_RECORDING_PRESET_VOICE_COMMUNICATION = 0x00000004;
	/**
	 * Job types index the start-order tables. Each must stay below ORDER_TYPE_COUNT and match the
	 * position of its name in mOrderTypeNames.
	 */
	public static final int ORDER_TYPE_AUDIOPLAY = 0;
	public static final int ORDER_TYPE_AUDIORECORD = 1;
	public static final int ORDER_TYPE_SETMODE = 2;
	public static final int ORDER_TYPE_COUNT = 3;

	/**
	 * Must equal the number of entries atConfigInit fills, because switchToNextAudioTrackConfig
	 * wraps its index at this bound.
	 */
	private static final int atConfigNum = 5;

	private static String TAG = "AudioDeviceManager";
	/**
	 * Static, so the speaker on-then-off toggle posted in onPlayerLooping happens at most once per
	 * process, not once per instance.
	 */
	private static boolean bSimChgSpeakerFlag = true;
	private static AudioDeviceManager sInstance = null;
	private static boolean initiated = false;
	/**
	 * These two locks make each profile method write its group of play or record fields as one
	 * unit. The getters read without locking.
	 */
	private Object mRecordParamsLock;
	private Object mPlayParamsLock;

	private int mPlayDevice;
	private int mPlayStream;
	private int mPlaySampleRate;
	private int mPlayChannel;
	private int mPlaySampleBit;

	private int mRecordDevice;
	private int mRecordSource;
	private int mRecordSampleRate;
	private int mRecordChannelConfig;
	private int mRecordChannelSelect;
	private int mRecordSampleBit;

	private int mDecoderSampleRate;
	private int mDecoderChannelCount;
	private int mDecoderSampleByteCount;

	private int mEncoderSampleRate;
	private int mEncoderChannelCount;

	private int mVolumeStream;

	private AudioManager mAM;

	private float mVolume;

	// speakerphone state saved before ringing, restored once the call is established
	private boolean speakerPhoneStateBeforeRing = false;
	/**
	 * isCaller, isCallerSet and callEstablished feed shouldPendSpeakerChange. onDestroy clears the
	 * last two.
	 */
	private boolean isCaller = false;
	private boolean isCallerSet = false;
	private boolean callEstablished = false;
	private boolean isSwitchingToOuterSpeaker = false;
	private boolean isSwitchingToCloseSpeaker = false;
	/**
	 * Volatile because the audio loops and the speaker-change worker share them. The looping flags
	 * report that the play or record loop is running; the reset flags ask those loops to recreate
	 * their device.
	 */
	private volatile boolean mRecorderLooping = false;
	private volatile boolean mPlayerLooping = false;
	private volatile boolean mResetRecorder = false;
	private volatile boolean mResetPlayer = false;
	private Context context;

	/**
	 * Current position in atConfigs. It starts at 0, so the first switchToNextAudioTrackConfig
	 * applies entry 1.
	 */
	private int atConfigIndex = 0;

	/**
	 * One candidate AudioTrack setup, tried in turn by switchToNextAudioTrackConfig. The fields
	 * hold platform stream, channel-mask, rate and encoding values.
	 */
	class AudioTrackConfig {
		public int playStream;
		public int channelConfig;
		public int sampleRate;
		public int sampleBit;

		public AudioTrackConfig(int ps, int cc, int sr, int sb) {
			playStream = ps;
			channelConfig = cc;
			sampleRate = sr;
			sampleBit = sb;
		}
	};

	private AudioTrackConfig[] atConfigs = new AudioTrackConfig[atConfigNum];

	/**
	 * Reports the route in effect to AudioParams as a code: 1 speakerphone, 2 Bluetooth SCO, 3
	 * wired headset, 0 otherwise. The speakerphone wins over SCO, and SCO over the headset. SCO
	 * counts only when the receiver last saw value 1, the platform SCO_AUDIO_STATE_CONNECTED, and
	 * AudioManager also reports SCO on. It runs at the end of each speaker change.
	 */
	public Runnable checkAndSetAudioOutRoute = new Runnable() {
		@Override
		public void run() {
			AudioParams ap = AudioParams.inst();
			if (ap == null || mAM == null) {
				return;
			}
			if (mAM.isSpeakerphoneOn()) {
				ap.changeAudioOutRoute(1);
			} else if ((mBluetoothScoLastState == 1) && mAM.isBluetoothScoOn()) {
				ap.changeAudioOutRoute(2);
			} else if (mAM.isWiredHeadsetOn()) {
				ap.changeAudioOutRoute(3);
			} else {
				ap.changeAudioOutRoute(0);
			}
			Log.i(TAG,
					new StringBuilder("check: mode=").append(mAM.getMode())
							.append(",speaker:")
							.append(mAM.isSpeakerphoneOn() ? "on"
									: mAM.isBluetoothScoOn() ? "BT"
											: mAM.isWiredHeadsetOn() ? "Headset"
													: "off").append(", ")
							.append(getPlayDeviceInformation()).append(", ")
							.append(getRecordDeviceInformation()).toString());
			// Builds the sdk_check lines for the media log. Each line is a name, its value and a
			// trailing 0.
			String msg = new StringBuilder("\nsdk_check: mode, ").append(mAM.getMode()).append(", ").append(0).append("\n").
					append("sdk_check: ").append("micType, ").append(mRecordSource).append(", ").append(0).append("\n").
					append("sdk_check: ").append("ResetRecorder, ").append((ModelAudioProfiles.shouldResetRecorderOnAudioTrackUp()) ? 1 : 0).append(", 0\n").
					append("sdk_check: ").append("BluetoothSco, ").append((mAM.isBluetoothScoOn()) ? 1 : 0).append(", 0\n").toString();
			YYMedia.writeLog(msg);
		}
	};

	/**
	 * A player reset is needed after a route change when a Bluetooth headset is connected or the
	 * speakerphone plays on the music stream. markPlayerAndRecorderForReset uses these two checks.
	 */
	private boolean needResetPlayer() {
		return isBluetoothHeadsetConnected() || isUsingStreamMusicWhenLoudspeakerIsOn();
	}

	/**
	 * The recorder needs recreating only when a Bluetooth headset is connected.
	 */
	private boolean needResetRecorder() {
		return isBluetoothHeadsetConnected();
	}

	/**
	 * Fills the five candidates in try order: voice-call mono, voice-call stereo, music stereo and
	 * music mono, all at 16 kHz, then Bluetooth SCO mono at 8 kHz. All are 16-bit.
	 */
	private void atConfigInit() {
		int i = 0;
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_VOICE_CALL,
				PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_VOICE_CALL,
				PLAY_CHANNEL_STEREO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_MUSIC,
				PLAY_CHANNEL_STEREO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_MUSIC,
				PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_16K, PLAY_SAMPLE_16BIT);
		atConfigs[i++] = new AudioTrackConfig(PLAY_STREAM_BLUETOOTH_SCO,
				PLAY_CHANNEL_MONO, PLAY_SAMPLE_RATE_8K, PLAY_SAMPLE_16BIT);
	}

	/**
	 * Encoder and decoder start at 16 kHz mono with 2 bytes per sample. That makes
	 * getSource20msBuffSize 640 bytes until a profile changes the decoder rate.
	 */
	private void setDefaultEnDecoderParameters() {
		setEncoderChannelCount(1);
		setEncoderSampleRate(16000);
		setDecoderChannelCount(1);
		setDecoderSampleByteCount(2);
		setDecoderSampleRate(16000);
	}

	/**
	 * Speakerphone play profile. The stream is music or voice call, as ModelAudioProfiles decides.
	 * Karaoke hosts and muted karaoke audience members get 44.1 kHz for play and decode; everyone
	 * else gets 16 kHz. The volume stream set early is overwritten at the end, because
	 * checkOpenslParams may replace the play stream and the volume must follow it.
	 */
	public void useOuterSpeakerProfile() {
		synchronized (mPlayParamsLock) {
			setPlayDevice(PLAY_DEVICE_SPEAKERPHONE);

			if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " use STREAM_MUSIC for speakerphone!");
				setPlayStream(PLAY_STREAM_MUSIC);
				setVolumeStream(VOLUME_STREAM_MUSIC);
			} else {
				setPlayStream(PLAY_STREAM_VOICE_CALL);
				setVolumeStream(VOLUME_STREAM_VOICE_CALL);
			}

			if (this.isKaraokeHost()) {
				Log.e(TAG,
						"Warning, as a karaoke host, speakerphone is turned on");
				setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else if (this.isKaraokeAudience()) {
				if (this.isMuteMe()) {
					Log.d(TAG,
							"as a karaoke audience, speakerphone is turned on when muted, using 44.1k profile");
					setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
					setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
				} else {
					Log.i(TAG,
							"as a karaoke audience, unmute and ready to speak, using 16k profile");
					setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
					setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
				}
			} else {
				setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
			}

			if (ModelAudioProfiles.useChannelStereo()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " use CHANNEL_STEREO for speakerphone!");
				setPlayChannelConfig(PLAY_CHANNEL_STEREO);
			} else {
				setPlayChannelConfig(PLAY_CHANNEL_MONO);
			}

			setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);

			// Runs after the rate, channels and stream are chosen, because under OpenSL play it
			// overrides all three.
			checkOpenslParams();

			setVolumeStream(getPlayStream());
			setVolume(1.0f);
		}
	}

	/**
	 * Bluetooth SCO plays at 8 kHz mono while the decoder keeps 16 kHz, or 44.1 kHz in karaoke, so
	 * the played and decoded rates differ on this route. The volume is tied to the SCO stream
	 * rather than the play stream.
	 */
	public void useBluetoothScoProfile() {
		synchronized (mPlayParamsLock) {
			Log.d(TAG, "Using bluetooth sco profile");
			setPlayDevice(PLAY_DEVICE_BLUETOOTH_SCO);
			setPlayStream(PLAY_STREAM_VOICE_CALL);
			if (this.isKaraokeHost() || this.isKaraokeAudience()) {
				Log.e(TAG,
						"Why are you using a bluetooth sco device to listen to music? Using 8K/16K profile");
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else {
				setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
			}
			setPlaySampleRate(PLAY_SAMPLE_RATE_8K);
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
			setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);

			checkOpenslParams();

			setVolumeStream(VOLUME_STREAM_BLUETOOTH_SCO);
			setVolume(1.0f);
		}
	}

	/**
	 * Built-in earpiece profile. useDefaultSpeakerAndMicProfile also uses it for a wired headset.
	 * The rate rules match the speakerphone profile; the stream is music only when
	 * ModelAudioProfiles asks for it on headsets.
	 */
	public void useInnerSpeakerProfile() {
		synchronized (mPlayParamsLock) {
			setPlayDevice(PLAY_DEVICE_EARPHONE);

			if (ModelAudioProfiles.headsetUseStreamMusic()) {
				Log.w(TAG, "use stream_music in earphone");
				setPlayStream(PLAY_STREAM_MUSIC);
			} else {
				setPlayStream(PLAY_STREAM_VOICE_CALL);
			}
			if (this.isKaraokeHost()) {
				Log.w(TAG,
						"Warning, as a karaoke host, headphone also may cause some echo");
				setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else if (this.isKaraokeAudience()) {
				if (this.isMuteMe()) {
					Log.w(TAG,
							"Warning, as a karaoke audience, headphone may not work when using stream_music. we still choose stream_voice_call");
					setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
					setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
				} else {
					Log.i(TAG,
							"as an audience, unmuted and ready to talk, switch to 16k profile");
					setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
					setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
				}
			} else {
				setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
			}

			if (ModelAudioProfiles.useChannelStereo()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " use STEREO for inner speaker!");
				setPlayChannelConfig(PLAY_CHANNEL_STEREO);
			} else {
				setPlayChannelConfig(PLAY_CHANNEL_MONO);
			}

			setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);

			checkOpenslParams();

			setVolumeStream(getPlayStream());
			setVolume(1.0f);
		}
	}

	/**
	 * Wired headset with a mic. Both karaoke roles get 44.1 kHz whatever the mute state, unlike in
	 * the speaker and earpiece profiles.
	 */
	public void useHeadsetSpeakerProfile() {
		synchronized (mPlayParamsLock) {
			setPlayDevice(PLAY_DEVICE_WIRED_HEADSET);
			if (ModelAudioProfiles.headsetUseStreamMusic()) {
				setPlayStream(PLAY_STREAM_MUSIC);
			} else {
				setPlayStream(PLAY_STREAM_VOICE_CALL);
			}
			if (this.isKaraokeHost()) {
				Log.v(TAG, "perfect, as a karaoke host, using headset");
				setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else if (this.isKaraokeAudience()) {
				Log.v(TAG, "perfect, as a karaoke audience, using headset");
				setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else {
				setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
			}

			if (ModelAudioProfiles.useChannelStereo()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " use STEREO for inner speaker!");
				setPlayChannelConfig(PLAY_CHANNEL_STEREO);
			} else {
				setPlayChannelConfig(PLAY_CHANNEL_MONO);
			}

			setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);

			checkOpenslParams();

			setVolumeStream(getPlayStream());
			setVolume(1.0f);
		}
	}

	/**
	 * Wired headset without a mic. The parameters match useHeadsetSpeakerProfile; only the device
	 * code differs.
	 */
	public void useEarpieceSpeakerProfile() {
		synchronized (mPlayParamsLock) {
			setPlayDevice(PLAY_DEVICE_WIRED_EARPIECE);
			if (ModelAudioProfiles.headsetUseStreamMusic()) {
				setPlayStream(PLAY_STREAM_MUSIC);
			} else {
				setPlayStream(PLAY_STREAM_VOICE_CALL);
			}
			if (this.isKaraokeHost()) {
				Log.v(TAG, "perfect, as a karaoke host, using earpiece");
				setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else if (this.isKaraokeAudience()) {
				Log.v(TAG, "perfect, as a karaoke audience, using earpiece");
				setPlaySampleRate(PLAY_SAMPLE_RATE_44K1);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_44K1);
			} else {
				setPlaySampleRate(PLAY_SAMPLE_RATE_16K);
				setDecoderSampleRate(PLAY_SAMPLE_RATE_16K);
			}

			if (ModelAudioProfiles.useChannelStereo()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " use STEREO for inner speaker!");
				setPlayChannelConfig(PLAY_CHANNEL_STEREO);
			} else {
				setPlayChannelConfig(PLAY_CHANNEL_MONO);
			}

			setPlaySampleBitConfig(PLAY_SAMPLE_16BIT);

			checkOpenslParams();

			setVolumeStream(getPlayStream());
			setVolume(1.0f);
		}
	}

	/**
	 * When AudioParams reports OpenSL play, this forces mono, the stream given to
	 * setOpenslPlayStreamType and the rate AudioParams reports. It takes no lock itself; the play
	 * profiles call it inside mPlayParamsLock.
	 */
	public void checkOpenslParams() {
		AudioParams ap = AudioParams.inst();
		if (ap != null && ap.isUsingOpenslPlay()) {
			setPlayChannelConfig(PLAY_CHANNEL_MONO);
			setPlayStream(mOpenslPlayStreamType);
			setPlaySampleRate(ap.getOpenslPlaySampleRate());
		}
	}

	/**
	 * Every mic profile except Bluetooth records 16 kHz 16-bit. The source and channel layout come
	 * from ModelAudioProfiles, keyed by the record device, so the device must be set first, as
	 * here.
	 */
	public void useEarphoneMicProfile() {
		synchronized (mRecordParamsLock) {
			setRecordDevice(RECORD_DEVICE_MIC_EARPHONE);
			setRecordSourceByMicConfig(ModelAudioProfiles
					.getAudioRecordMicConfig(getRecordDevice()));
			setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
			setRecordChannelByIndex(ModelAudioProfiles
					.getRecorderChannelIdx(getRecordDevice()));
			setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
		}
	}

	public void useSpeakerMicProfile() {
		synchronized (mRecordParamsLock) {
			setRecordDevice(RECORD_DEVICE_MIC_SPEAKER);
			setRecordSourceByMicConfig(ModelAudioProfiles
					.getAudioRecordMicConfig(getRecordDevice()));
			setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
			setRecordChannelByIndex(ModelAudioProfiles
					.getRecorderChannelIdx(getRecordDevice()));
			setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
		}
	}

	public void useHeadsetMicProfile() {
		synchronized (mRecordParamsLock) {
			setRecordDevice(RECORD_DEVICE_WIRED_HEADSET);
			setRecordSourceByMicConfig(ModelAudioProfiles
					.getAudioRecordMicConfig(getRecordDevice()));
			setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
			setRecordChannelByIndex(ModelAudioProfiles
					.getRecorderChannelIdx(getRecordDevice()));
			setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
		}
	}

	public void useEarpieceMicProfile() {
		synchronized (mRecordParamsLock) {
			setRecordDevice(RECORD_DEVICE_WIRED_EARPIECE);
			setRecordSourceByMicConfig(ModelAudioProfiles
					.getAudioRecordMicConfig(getRecordDevice()));
			setRecordSampleRate(RECORD_SAMPLE_RATE_16K);
			setRecordChannelByIndex(ModelAudioProfiles
					.getRecorderChannelIdx(getRecordDevice()));
			setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
		}
	}

	/**
	 * The Bluetooth mic records 8 kHz mono and picks its source directly. It defaults to voice
	 * communication when neither model flag is set.
	 */
	public void useBluetoothMicProfile() {
		synchronized (mRecordParamsLock) {
			setRecordDevice(RECORD_DEVICE_BLUETOOTH_SCO);
			if (ModelAudioProfiles.micUseVoiceCommunication()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " uses mic voice_communication in bluetooth");
				setRecordSource(RECORD_SOURCE_VOICE_COMM);
			} else if (ModelAudioProfiles.micUseVoiceCall()) {
				Log.w(TAG, "Device " + Build.MODEL
						+ " uses mic voice_call in bluetooth");
				setRecordSource(RECORD_SOURCE_VOICE_CALL);
			} else {
				setRecordSource(RECORD_SOURCE_VOICE_COMM);
			}

			setRecordSampleRate(RECORD_SAMPLE_RATE_8K);
			setRecordChannelConfig(RECORD_CHANNEL_MONO);
			setRecordSampleBitConfig(RECORD_SAMPLE_16BIT);
		}
	}

	/**
	 * Picks the first profiles from the live AudioManager state, in priority order: speakerphone,
	 * SCO, wired headset, built-in earpiece. The headset test also reads mHeadsetState, which the
	 * constructor fills from the sticky plug broadcast before calling this.
	 */
	private void useDefaultSpeakerAndMicProfile() {
		if (mAM.isSpeakerphoneOn()) {
			useOuterSpeakerProfile();
			useSpeakerMicProfile();
		} else if (mAM.isBluetoothScoOn()) {
			useBluetoothScoProfile();
			useBluetoothMicProfile();
		} else if (mAM.isWiredHeadsetOn() || isWiredHeadsetPlugedIn()) {
			useInnerSpeakerProfile();
			if (isWiredHeadsetHasMic()) {
				useHeadsetMicProfile();
			} else {
				useEarpieceMicProfile();
			}
		} else {
			useInnerSpeakerProfile();
			useEarphoneMicProfile();
		}
	}

	/**
	 * Call mode as ModelAudioProfiles decides. MODE_IN_COMMUNICATION exists only from API 11, so
	 * older systems fall back to MODE_IN_CALL. With neither flag set, calls run in MODE_NORMAL.
	 */
	@TargetApi(11)
	private int getDefaultCallMode() {
		int mode;
		if (ModelAudioProfiles.useModeInCommunication()) {
			if (Build.VERSION.SDK_INT >= 11) {
				mode = MODE_COMMUNICATION;
			} else {
				mode = MODE_VOICE_CALL;
			}
		} else if (ModelAudioProfiles.useModeInCall()) {
			mode = MODE_VOICE_CALL;
		} else {
			mode = MODE_NORMAL;
		}
		return mode;
	}

	public int getPlayDevice() {
		return mPlayDevice;
	}

	public void setPlayDevice(int mPlayDevice) {
		this.mPlayDevice = mPlayDevice;
	}

	public int getPlayStream() {
		return mPlayStream;
	}

	/**
	 * Accepts only the four listed streams. Any other value is logged and the previous stream is
	 * kept.
	 */
	public void setPlayStream(int mPlayStream) {
		switch (mPlayStream) {
		case PLAY_STREAM_VOICE_CALL:
		case PLAY_STREAM_MUSIC:
		case PLAY_STREAM_RING:
		case PLAY_STREAM_BLUETOOTH_SCO:
			this.mPlayStream = mPlayStream;
			break;
		default:
			Log.e(TAG, "setPlayStream(" + mPlayStream
					+ ") not supported, setting back to " + this.mPlayStream);
			break;
		}
	}

	public int getPlaySampleRate() {
		return mPlaySampleRate;
	}

	/**
	 * Only 8, 16, 44.1 and 48 kHz are stored. For example, 22050 is logged and the old rate stays.
	 */
	public void setPlaySampleRate(int playSampleRate) {
		switch (playSampleRate) {
		case PLAY_SAMPLE_RATE_8K:
		case PLAY_SAMPLE_RATE_16K:
		case PLAY_SAMPLE_RATE_44K1:
		case PLAY_SAMPLE_RATE_48K:
			mPlaySampleRate = playSampleRate;
			break;
		default:
			Log.e(TAG, "setPlaySampleRate parameter " + playSampleRate
					+ " not supported, setting back to : " + mPlaySampleRate);
			break;
		}
	}

	public int getPlayChannelConfig() {
		return mPlayChannel;
	}

	public void setPlayChannelConfig(int mPlayChannel) {
		this.mPlayChannel = mPlayChannel;
	}

	/**
	 * Any mask other than PLAY_CHANNEL_MONO counts as two channels.
	 */
	public int getPlayChannelCount() {
		return (this.mPlayChannel == PLAY_CHANNEL_MONO) ? 1 : 2;
	}

	public int getPlaySampleBitConfig() {
		return mPlaySampleBit;
	}

	/**
	 * Unknown encodings fall back to 2 bytes per sample.
	 */
	public int getPlaySampleByteCount() {
		int count = 2;
		if (mPlaySampleBit == PLAY_SAMPLE_8BIT) {
			count = 1;
		} else if (mPlaySampleBit == PLAY_SAMPLE_16BIT) {
			count = 2;
		}
		return count;
	}

	public void setPlaySampleBitConfig(int mPlaySampleBit) {
		this.mPlaySampleBit = mPlaySampleBit;
	}

	public int getRecordDevice() {
		return mRecordDevice;
	}

	public void setRecordDevice(int mRecordDevice) {
		this.mRecordDevice = mRecordDevice;
	}

	public int getRecordSource() {
		return mRecordSource;
	}

	/**
	 * Same whitelist pattern as setPlayStream. setRecordSourceByMicConfig writes the field
	 * directly instead of calling this.
	 */
	public void setRecordSource(int mRecordSource) {
		switch (mRecordSource) {
		case RECORD_SOURCE_DEFAULT:
		case RECORD_SOURCE_MIC:
		case RECORD_SOURCE_VOICE_CALL:
		case RECORD_SOURCE_VOICE_COMM:
			this.mRecordSource = mRecordSource;
			break;
		default:
			Log.e(TAG, "setRecordSource(" + mRecordSource
					+ ") not supported, setting back to " + this.mRecordSource);
			break;
		}
	}

	public int getRecordSampleRate() {
		return mRecordSampleRate;
	}

	public void setRecordSampleRate(int recordSampleRate) {
		switch (recordSampleRate) {
		case RECORD_SAMPLE_RATE_8K:
		case RECORD_SAMPLE_RATE_16K:
		case RECORD_SAMPLE_RATE_44K1:
		case RECORD_SAMPLE_RATE_48K:
			mRecordSampleRate = recordSampleRate;
			break;
		default:
			Log.e(TAG, "setRecordSampleRate parameter " + recordSampleRate
					+ " not supported, setting back to : " + mRecordSampleRate);
			break;
		}
	}

	public int getRecordChannelConfig() {
		return mRecordChannelConfig;
	}

	/**
	 * Any mask other than RECORD_CHANNEL_MONO counts as two channels.
	 */
	public int getRecordChannelCount() {
		return (this.mRecordChannelConfig == RECORD_CHANNEL_MONO) ? 1 : 2;
	}

	public int getRecordChannelSelect() {
		return this.mRecordChannelSelect;
	}

	public void setRecordChannelConfig(int channelConfig) {
		this.mRecordChannelConfig = channelConfig;
	}

	/*
	 * idx <= 0: Only mono mic exists. idx == 1: Stereo is supported and the left
	 * channel is the same as the mono mic. idx == 2: Stereo is supported and
	 * the right channel is the same as the mono mic. idx > 0: don't care which
	 * channel is the same as the mono mic. We can just use them both. So this
	 * will be realized on processing later.
	 */
	public void setRecordChannelByIndex(int idx) {
		if (idx > 0) {
			this.mRecordChannelConfig = RECORD_CHANNEL_STEREO;
			switch (idx) {
			case 1:
				this.mRecordChannelSelect = RECORD_CHANNEL_LEFT;
			case 2:
				this.mRecordChannelSelect = RECORD_CHANNEL_RIGHT;
			default:
				this.mRecordChannelSelect = RECORD_CHANNEL_BOTH;
			}
		} else {
			// A zero or negative index means only a mono mic exists, so the single channel is used
			// as it is.
			this.mRecordChannelConfig = RECORD_CHANNEL_MONO;
			this.mRecordChannelSelect = RECORD_CHANNEL_SOLE;
		}
	}

	public int getRecordSampleBitConfig() {
		return mRecordSampleBit;
	}

	/**
	 * An 8-bit encoding gives 1 byte per sample; any other encoding gives 2.
	 */
	public int getRecordSampleByteCount() {
		return ((this.mRecordSampleBit == RECORD_SAMPLE_8BIT) ? 1 : 2);
	}

	public void setRecordSampleBitConfig(int mRecordSampleBit) {
		this.mRecordSampleBit = mRecordSampleBit;
	}

	public int getVolumeStream() {
		return mVolumeStream;
	}

	public void setVolumeStream(int mVolumeStream) {
		this.mVolumeStream = mVolumeStream;
	}

	public float getVolume() {
		return mVolume;
	}

	public void setVolume(float mVolume) {
		this.mVolume = mVolume;
	}

	/**
	 * Describes an AudioRecord's actual source, channel mask, rate and encoding through this
	 * class's constants, which share the platform's values. Anything else prints as unknown.
	 */
	public static String audioRecordParameterToString(AudioRecord ar) {
		String s = "AudioRecord params: Source";

		switch (ar.getAudioSource()) {
		case RECORD_SOURCE_DEFAULT:
			s += " DEFAULT";
			break;
		case RECORD_SOURCE_MIC:
			s += " MIC";
			break;
		case RECORD_SOURCE_VOICE_CALL:
			s += " VOICE_CALL";
			break;
		case RECORD_SOURCE_VOICE_COMM:
			s += " VOICE_COMMUNICATION";
			break;
		default:
			s += " Unknown";
			break;
		}

		switch (ar.getChannelConfiguration()) {
		case RECORD_CHANNEL_STEREO:
			s += ", Stereo";
			break;
		case RECORD_CHANNEL_MONO:
			s += ", Mono";
			break;
		default:
			s += ", Unknown Channel";
			break;
		}

		switch (ar.getSampleRate()) {
		case RECORD_SAMPLE_RATE_8K:
			s += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			s += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			s += ", 44.1KHz";
			break;
		case RECORD_SAMPLE_RATE_48K:
			s += ", 48KHz";
			break;
		default:
			s += ", ??Hz";
			break;
		}

		switch (ar.getAudioFormat()) {
		case RECORD_SAMPLE_16BIT:
			s += " 16bit.";
			break;
		case RECORD_SAMPLE_8BIT:
			s += " 8bit.";
			break;
		default:
			s += " ?? bit.";
			break;
		}

		return s;
	}

	/**
	 * Same for an AudioTrack. Only the voice and music streams are named.
	 */
	public static String audioTrackParameterToString(AudioTrack at) {
		String s = "AudioTrack params: Stream";

		switch (at.getStreamType()) {
		case PLAY_STREAM_VOICE_CALL:
			s += " Voice";
			break;
		case PLAY_STREAM_MUSIC:
			s += " Music";
			break;
		default:
			s += " Unknown";
			break;
		}

		switch (at.getChannelConfiguration()) {
		case PLAY_CHANNEL_MONO:
			s += ", Mono";
			break;
		case PLAY_CHANNEL_STEREO:
			s += ", Stereo";
			break;
		default:
			s += ", Unknown Channel";
			break;
		}

		switch (at.getSampleRate()) {
		case PLAY_SAMPLE_RATE_8K:
			s += ", 8KHz";
			break;
		case PLAY_SAMPLE_RATE_16K:
			s += ", 16KHz";
			break;
		case PLAY_SAMPLE_RATE_44K1:
			s += ", 44.1KHz";
			break;
		case PLAY_SAMPLE_RATE_48K:
			s += ", 48KHz";
			break;
		default:
			s += ", ?? Hz";
			break;
		}

		switch (at.getAudioFormat()) {
		case PLAY_SAMPLE_16BIT:
			s += " 16bit.";
			break;
		case PLAY_SAMPLE_8BIT:
			s += " 8bit.";
			break;
		default:
			s += ", ?? bit.";
			break;
		}

		return s;
	}

	/**
	 * Halves the rate in place by keeping every other 16-bit sample: output sample k comes from
	 * input sample 2k. Writing front to back is safe because the write position never passes the
	 * read position. For dataLen 8 (four samples), bytes 0-1 and 4-5 move to 0-3, and 4 is
	 * returned.
	 */
	public static int from16k16bitMonoTo8k16bitMono(byte[] buf, int dataLen) {
		for (int i = 0, j = 0; i < dataLen / 2; i += 2, j += 4) {
			buf[i] = buf[j];
			buf[i + 1] = buf[j + 1];
		}
		return dataLen / 2;
	}

	/**
	 * Copies each 16-bit sample into both left and right, in place. It works back to front, so the
	 * doubled output never overwrites samples not yet read. With dataLen 4, bytes 2-3 go to 4-7
	 * first, then bytes 0-1 go to 0-3, and 8 is returned. If buf cannot hold dataLen*2 bytes, it
	 * returns 0 and leaves buf untouched.
	 */
	public static int fromXXk16bitMonoToXXk16bitStereo(byte[] buf, int dataLen) {
		if (buf.length >= dataLen * 2) {
			for (int i = dataLen - 2, j = dataLen * 2 - 4; i >= 0; i -= 2, j -= 4) {
				buf[j + 3] = buf[i + 1];
				buf[j + 2] = buf[i];
				buf[j + 1] = buf[i + 1];
				buf[j + 0] = buf[i];
			}
			return dataLen * 2;
		}
		return 0;
	}

	public short byte2short(byte b1, byte b2) {
		return (short) ((short) b1 | ((short) b2) << 8);
	}

	/**
	 * Doubles the rate by repeating each sample twice. It uses the same back-to-front in-place
	 * copy and size check as the mono-to-stereo method, and produces the same byte layout.
	 */
	public static int from8k16bitMonoTo16k16bitMono(byte[] buf, int dataLen) {
		if (buf.length >= dataLen * 2) {

			for (int i = dataLen - 2, j = dataLen * 2 - 4; i >= 0; i -= 2, j -= 4) {
				buf[j + 3] = buf[i + 1];
				buf[j + 2] = buf[i];
				buf[j + 1] = buf[i + 1];
				buf[j + 0] = buf[i];

			}
			return dataLen * 2;
		}
		return 0;
	}

	/**
	 * Readable play summary for logs. OpenSL buffer sizes are configured in 10 ms units and
	 * printed with a literal 0 appended, so a value of 4 shows as 40ms.
	 */
	public String getPlayDeviceInformation() {

		String s = "Play Device: ";
		AudioParams ap = AudioParams.inst();
		if (ap != null && ap.isUsingOpenslPlay()) {
			s += "OpenSL ";
			if (SdkEnvironment.CONFIG.useOpenslPlay != 0) {
				s += "conf: " + SdkEnvironment.CONFIG.openslPlaySampleRateInKHz
						+ "kHz," + SdkEnvironment.CONFIG.openslPlayChannelMask
						+ "," + SdkEnvironment.CONFIG.openslPlayMinBufSizeIn10ms
						+ "0ms,"
						+ SdkEnvironment.CONFIG.openslPlayRingBufSizeIn10ms
						+ "0ms. ";
			}
		}

		switch (mPlayDevice) {
		case PLAY_DEVICE_SPEAKERPHONE:
			s += "Speakerphone";
			break;
		case PLAY_DEVICE_EARPHONE:
			s += "Earphone";
			break;
		case PLAY_DEVICE_WIRED_HEADSET:
			s += "Wired Headset";
			break;
		case PLAY_DEVICE_WIRED_EARPIECE:
			s += "Wired Earpiece";
			break;
		case PLAY_DEVICE_BLUETOOTH_SCO:
			s += "Bluetooth";
			break;
		default:
			s += "Unknown Device";
			break;
		}

		switch (mPlayStream) {
		case PLAY_STREAM_VOICE_CALL:
			s += ", Voice";
			break;
		case PLAY_STREAM_MUSIC:
			s += ", Music";
			break;
		default:
			s += ", Unknown Stream";
			break;
		}

		switch (mPlayChannel) {
		case PLAY_CHANNEL_MONO:
			s += ", Mono";
			break;
		case PLAY_CHANNEL_STEREO:
			s += ", Stereo";
			break;
		default:
			s += ", Unknown Channel";
			break;
		}

		switch (mPlaySampleRate) {
		case PLAY_SAMPLE_RATE_8K:
			s += ", 8KHz";
			break;
		case PLAY_SAMPLE_RATE_16K:
			s += ", 16KHz";
			break;
		case PLAY_SAMPLE_RATE_44K1:
			s += ", 44.1KHz";
			break;
		case PLAY_SAMPLE_RATE_48K:
			s += ", 48KHz";
			break;
		default:
			s += ", ?? Hz";
			break;
		}

		switch (mPlaySampleBit) {
		case PLAY_SAMPLE_16BIT:
			s += " 16bit.";
			break;
		case PLAY_SAMPLE_8BIT:
			s += " 8bit.";
			break;
		default:
			s += " ?? bit.";
			break;
		}

		return s;
	}

	/**
	 * Record counterpart of getPlayDeviceInformation, with the same 10 ms unit printing for OpenSL
	 * buffers.
	 */
	public String getRecordDeviceInformation() {
		String s = "Record Device:";
		AudioParams ap = AudioParams.inst();
		if (ap != null && ap.isUsingOpenslRecord()) {
			s += "OpenSL ";
			if (SdkEnvironment.CONFIG.useOpenslRecord != 0) {
				s += "conf: "
						+ SdkEnvironment.CONFIG.openslRecordSampleRateInKHz
						+ "kHz,"
						+ SdkEnvironment.CONFIG.openslRecordSource
						+ ","
						+ SdkEnvironment.CONFIG.openslRecordMinBufSizeIn10ms
						+ "0ms,"
						+ SdkEnvironment.CONFIG.openslRecordRingBufSizeIn10ms
						+ "0ms. ";
			}
		}
		switch (mRecordDevice) {
		case RECORD_DEVICE_MIC_SPEAKER:
			s += "Speaker Mic";
			break;
		case RECORD_DEVICE_MIC_EARPHONE:
			s += "Earphone Mic";
			break;
		case RECORD_DEVICE_WIRED_HEADSET:
			s += "Wired HeadMic";
			break;
		case RECORD_DEVICE_WIRED_EARPIECE:
			s += "Wired Earpiece";
			break;
		case RECORD_DEVICE_BLUETOOTH_SCO:
			s += "Bluetooth Mic";
			break;
		default:
			s += "Unknown Device";
			break;
		}

		switch (mRecordSource) {
		case RECORD_SOURCE_DEFAULT:
			s += ", Source Default";
			break;
		case RECORD_SOURCE_MIC:
			s += ", Source Mic";
			break;
		case RECORD_SOURCE_VOICE_CALL:
			s += ", Source Voice Call";
			break;
		case RECORD_SOURCE_VOICE_COMM:
			s += ", Source Voice Comm";
			break;
		default:
			s += ", Unknown Source";
			break;
		}

		switch (mRecordChannelConfig) {
		case RECORD_CHANNEL_MONO:
			s += ", Mono";
			break;
		case RECORD_CHANNEL_STEREO:
			s += ", Stereo";
			break;
		default:
			s += ", Unknown Channel";
			break;
		}

		switch (mRecordSampleRate) {
		case RECORD_SAMPLE_RATE_8K:
			s += ", 8KHz";
			break;
		case RECORD_SAMPLE_RATE_16K:
			s += ", 16KHz";
			break;
		case RECORD_SAMPLE_RATE_44K1:
			s += ", 44.1KHz";
			break;
		case RECORD_SAMPLE_RATE_48K:
			s += ", 48KHz";
			break;
		default:
			s += ", ?? Hz";
			break;
		}

		switch (mRecordSampleBit) {
		case RECORD_SAMPLE_16BIT:
			s += " 16bit.";
			break;
		case RECORD_SAMPLE_8BIT:
			s += " 8bit.";
			break;
		default:
			s += " ?? bit.";
			break;
		}

		return s;
	}

	public int getDecoderSampleRate() {
		return mDecoderSampleRate;
	}

	/**
	 * Also pushes the rate to AudioParams when one exists, so the decoder output follows every
	 * profile change.
	 */
	public void setDecoderSampleRate(int mDecoderSampleRate) {
		this.mDecoderSampleRate = mDecoderSampleRate;
		AudioParams ap = AudioParams.inst();
		if (ap != null) {
			ap.setDecoderOutputSampleRate(mDecoderSampleRate);
		}
	}

	public int getDecoderChannelCount() {
		return mDecoderChannelCount;
	}

	public void setDecoderChannelCount(int mDecoderChannelCount) {
		this.mDecoderChannelCount = mDecoderChannelCount;
	}

	public int getDecoderSampleByteCount() {
		return mDecoderSampleByteCount;
	}

	public void setDecoderSampleByteCount(int mDecoderSampleByteCount) {
		this.mDecoderSampleByteCount = mDecoderSampleByteCount;
	}

	public int getEncoderSampleRate() {
		return mEncoderSampleRate;
	}

	public void setEncoderSampleRate(int mEncoderSampleRate) {
		this.mEncoderSampleRate = mEncoderSampleRate;
	}

	public int getEncoderChannelCount() {
		return mEncoderChannelCount;
	}

	public void setEncoderChannelCount(int mEncoderChannelCount) {
		this.mEncoderChannelCount = mEncoderChannelCount;
	}

	/**
	 * True once any constructor has run. onDestroy does not clear sInstance.
	 */
	public static boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * Order matters here. The handler and locks must exist before anything posts or locks.
	 * sInstance is published before profile setup. registerHeadsetPlugReceiver must run before
	 * useDefaultSpeakerAndMicProfile so the plug state is known. initiated is set last, so any
	 * changeSpeakerType call made during construction returns early.
	 */
	public AudioDeviceManager(Context c) {
		Log.v(TAG, "ADM constructing. 151010");
		context = c;
		mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mHandler = new Handler(context.getMainLooper());
		mPlayParamsLock = new Object();
		mRecordParamsLock = new Object();
		
		if (ModelAudioProfiles.useModeInCallDuringRing()){
			if (mAM.getMode() != AudioManager.MODE_IN_CALL) {
				Log.w(TAG, "Setting mode to MODE_IN_CALL");
				// The start-order table is still off at this point, so setMode applies the mode
				// directly and counts it as the first set.
				setMode(AudioManager.MODE_IN_CALL);
			} else {
				Log.v(TAG, "Current Mode is MODE_IN_CALL");
			}
		} else {
			Log.v(TAG, "Current Mode is " + mAM.getMode());
		}
		// The previous speakerphone state is kept so that onPlayerLooping can restore it once the
		// call is established.
		if (ModelAudioProfiles.useSpeakerPhoneWhenRinging()) {
			speakerPhoneStateBeforeRing = mAM.isSpeakerphoneOn();
			mAM.setSpeakerphoneOn(true);
			Log.w(TAG,
					"device " + Build.MODEL
							+ " has to set speaker on when ringing, prev state is "
							+ speakerPhoneStateBeforeRing);
		}
		sInstance = this;
		registerHeadsetPlugReceiver();
		setDefaultEnDecoderParameters();
		useDefaultSpeakerAndMicProfile();
		atConfigInit();
		initOrderTable();
		initiated = true;
		Log.w(TAG, "Current Mode is " + mAM.getMode() + ", speaker:" + mAM.isSpeakerphoneOn());
	}

	/**
	 * Undoes the constructor: it turns the receivers off, sets the mode back to normal, stops SCO
	 * when management was on, and stops the first-set-mode thread. It does nothing while the
	 * static initiated flag is false, for example on a second call.
	 */
	public void onDestroy() {
		if (!initiated) {
			Log.e(TAG, "[AudioDeviceManager] onDestroy has no initiated...");
			return;
		}
		Log.v(TAG, "ADM destroying 151010 on " + Build.MODEL + "," + Build.VERSION.RELEASE);
		mResetPlayer = false;
		mResetRecorder = false;
		unregisterHeadsetPlugReceiver();
		Log.w(TAG, "Setting Mode to 0");
		sInstance.setMode(AudioManager.MODE_NORMAL);

		if (mBluetoothReceiverRegistered) {
			unregisterBluetoothReceiver();
		}
		if(mBluetoothManagementEnabled){
			mAM.setBluetoothScoOn(false);
			mAM.stopBluetoothSco();
		}
		if (mModeSetter != null){
			mModeSetter.stopThread();
		}
		initiated = false;
		isCallerSet = false;
		callEstablished = false;
	}

	/**
	 * Logs a warning and returns null if no instance has been built yet.
	 */
	public static AudioDeviceManager instance() {
		if (sInstance == null) {
			Log.w(TAG, "Warning! AudioDeviceManager has no instance!");
		}
		return sInstance;
	}

	// -------- Bluetooth Management --------
	private volatile boolean mBluetoothManagementEnabled = false; // Bluetooth
															// management
															// switch
	private volatile boolean mDefaultToBluetoothSco = false; // if true, then
																// bluetooth sco
																// is default
																// speaker route
	private boolean mFirstSpeakerChange = true; // first speaker changes after
												// call established
	private Handler mHandler;							// handler of main thread
	/**
	 * The receiver calls notifyAll on these when SCO reaches disconnected or connected, which
	 * wakes the waitUntil methods below.
	 */
	private Object mBluetoothDisconnectMutex = new Object();	// notified when bluetooth sco disconnects
	private Object mBluetoothConnectedMutex = new Object();		// notified when bluetooth sco connects

	// -------- BluetoothReceiver section -------------
	BluetoothEventNotifier BluetoothReceiver = new BluetoothEventNotifier();
	private boolean mBluetoothReceiverRegistered = false;
	// last state of bluetooth sco
	private volatile int mBluetoothScoLastState = SCO_BROADCAST_RECEIVER_UNREGISTERED;
	
	/**
	 * Stored while no SCO receiver is registered. bluetoothScoStateToString shows it as
	 * Unregistered.
	 */
	private static final int SCO_BROADCAST_RECEIVER_UNREGISTERED = -3;
	
	/**
	 * Stores each SCO audio-state broadcast in mBluetoothScoLastState and wakes any waiters. The
	 * connecting state is recognized only from API 14. Any other value, including a missing extra,
	 * stores -1.
	 */
	private class BluetoothEventNotifier extends BroadcastReceiver {
		@Override
		@TargetApi(14)
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(
					AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			Log.v(TAG, "BluetoothSco broadcast received, state = "
					+ bluetoothScoStateToString(state));
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				// record bluetooth sco state and notify it
				mBluetoothScoLastState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
				synchronized (mBluetoothConnectedMutex) {
					mBluetoothConnectedMutex.notifyAll();
				}
			} else if ((Build.VERSION.SDK_INT >= 14)
					&& state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
				mBluetoothScoLastState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
			} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				// record bluetooth sco state and notify it
				mBluetoothScoLastState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
				synchronized (mBluetoothDisconnectMutex) {
					mBluetoothDisconnectMutex.notifyAll();
				}
			} else {
				mBluetoothScoLastState = -1;
			}
		}
	}

	private String bluetoothScoStateToString(int state) {
		String s;
		switch (state) {
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
			s = "CONNECTED";
			break;
		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			s = "DISCONNECTED";
			break;
		case AudioManager.SCO_AUDIO_STATE_ERROR:
			s = "ERROR";
			break;
		case AudioManager.SCO_AUDIO_STATE_CONNECTING:
			s = "CONNECTING";
			break;
		case SCO_BROADCAST_RECEIVER_UNREGISTERED:
			s = "Unregistered";
			break;
		default:
			s = "Unknown";
		}
		return s;
	}

	private String lastBluetoothScoState() {
		return bluetoothScoStateToString(mBluetoothScoLastState);
	}

	/**
	 * Registers for SCO state broadcasts, using the updated action from API 14 and the older
	 * changed action before that. Returns the state in the sticky broadcast, or -1 when there is
	 * none, when already registered, or when registration threw.
	 */
	@TargetApi(14)
	private int registerBluetoothReceiver() {
		Log.v(TAG, "registerBluetoothReceiver()");
		int state = -1;
		try {
			if (!mBluetoothReceiverRegistered) {
				Intent sticky = null;
				if (Build.VERSION.SDK_INT >= 14) {
					sticky = context.registerReceiver(
							BluetoothReceiver,
							new IntentFilter(
									AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
				} else {
					sticky = context.registerReceiver(
							BluetoothReceiver,
							new IntentFilter(
									AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
				}
				if (sticky != null) {
					mBluetoothReceiverRegistered = true;
					state = sticky.getIntExtra(
							AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				}
			} else {
				Log.d(TAG,"Bluetoothsco receiver has already been registerd");
			}
		} catch (Exception e) {
			Log.e(TAG, "registerBluetoothReceiver error");
		}
		return state;
	}

	// called by ADM's destroy
	private void unregisterBluetoothReceiver() {
		// The last state is reset to the unregistered sentinel even when nothing was registered.
		if (mBluetoothReceiverRegistered) {
			context.unregisterReceiver(BluetoothReceiver);
			mBluetoothReceiverRegistered = false;
		}
		mBluetoothScoLastState =  SCO_BROADCAST_RECEIVER_UNREGISTERED;
	}

	/**
	 * With true, switches both profiles to Bluetooth and moves to an in-call mode: MODE_IN_CALL
	 * below API 11, either in-call mode accepted below API 21, MODE_IN_COMMUNICATION otherwise.
	 * With false, it asks changeSpeakerType to pick the route again.
	 */
	@TargetApi(11)
	public void notifyBluetoothScoOn(boolean on) {
		if (on) {
			useBluetoothMicProfile();
			useBluetoothScoProfile();
			int currMode = mAM.getMode();
			if (Build.VERSION.SDK_INT < 11) {
				if (currMode != AudioManager.MODE_IN_CALL) {
					Log.d(TAG, "notifyBluetoothScoOn: set mode from "
							+ currMode + " to "
							+ AudioManager.MODE_IN_CALL);
					setMode(AudioManager.MODE_IN_CALL);
				}
			} else if (Build.VERSION.SDK_INT < 21) {
				if ((currMode != AudioManager.MODE_IN_CALL)
						&& (currMode != AudioManager.MODE_IN_COMMUNICATION)) {
					Log.d(TAG, "notifyBluetoothScoOn: set mode from "
							+ currMode + " to "
							+ AudioManager.MODE_IN_CALL);
					setMode(AudioManager.MODE_IN_CALL);
				}
			} else if (currMode != AudioManager.MODE_IN_COMMUNICATION) {
				Log.d(TAG, "notifyBluetoothScoOn: set mode from "
						+ currMode + " to "
						+ AudioManager.MODE_IN_COMMUNICATION);
				setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} else {
			changeSpeakerType();
		}
	}

	public boolean isBluetoothManagementEnabled() {
		Log.w(TAG, "isBluetoothManagementEnabled() returns true");
		return true;
	}

	public boolean isDefaultToBluetooth() {
		Log.w(TAG, "isDefaultToBluetooth() returns true");
		return true;
	}

	// -------- BluetoothHeadset proxy section -------------
	private BluetoothHeadset mBTHeadset = null;
	// reflected method of mBTHeadset.class
	Method mBTHeadset_connectAudio = null, mBTHeadset_disconnectAudio = null;
	/**
	 * Set only when connectAudio through reflection succeeded, so the disconnect uses the same
	 * path instead of stopBluetoothSco.
	 */
	private boolean mBluetoothScoConnectedViaBTHeadset = false;
	private Object mBTHeadsetMutex = new Object();
	private boolean	mBluetoothHeadsetConnected = false;

	// wait until mBTHeadset is bind to service and retrieved its disconnect and
	// connect audio function
	private boolean waitUntilBluetoothHeadsetProxyReceived() {
		// Returns true at once if the proxy is already held. Otherwise it waits up to 2 seconds
		// for onServiceConnected to notify mBTHeadsetMutex, then also requires both reflected
		// methods.
		boolean result = false;

		if (!isBluetoothHeadsetConnected()) {
			Log.d(TAG,
					"Bluetooth headset not connected, should not wait for its proxy");
		} else {
			if (mBTHeadset != null) {
				result = true;
			} else {
				synchronized (mBTHeadsetMutex) {
					try {
						mBTHeadsetMutex.wait(2000);
					} catch (InterruptedException e) {
					}
				}
				
				if (mBTHeadset != null && mBTHeadset_connectAudio != null
						&& mBTHeadset_disconnectAudio != null) {
					result = true;
				} else {
					Log.w(TAG,
							"BluetoothHeadset proxy not received, or connectAudio/disconnectAudio not reflected");
				}
			}
		}
		return result;
	}

	/**
	 * Asks the adapter for the headset profile proxy and blocks until it arrives;
	 * changeSpeakerType's worker thread calls it. The listener looks up connectAudio and
	 * disconnectAudio by reflection and makes them accessible. A missing method is left null and
	 * logged.
	 */
	@TargetApi(11)
	private boolean getBluetoothHeadsetProxyBlocked() {
		boolean result = false;

		if (Build.VERSION.SDK_INT < 11) {
			Log.d(TAG,
					"BluetoothHeadset proxy requires api level greater that 11");
		} else {
			// request the BluetoothHeadset proxy
			BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
			boolean ret = BTAdapter.getProfileProxy(context,
					new BluetoothProfile.ServiceListener() {
						@Override
						public void onServiceConnected(int profile,
								BluetoothProfile proxy) {
							if (profile == BluetoothProfile.HEADSET) {
								mBTHeadset = (BluetoothHeadset) proxy;
								Class<?> clazz = mBTHeadset.getClass();
								try {
									mBTHeadset_connectAudio = clazz
											.getDeclaredMethod("connectAudio");
									mBTHeadset_connectAudio
											.setAccessible(true);
								} catch (NoSuchMethodException e) {
									Log.w(TAG, "No such method exception:" + e);
									mBTHeadset_connectAudio = null;
								}
								try {
									mBTHeadset_disconnectAudio = clazz
											.getDeclaredMethod("disconnectAudio");
									mBTHeadset_disconnectAudio.setAccessible(true);
								} catch (NoSuchMethodException e) {
									Log.w(TAG, "No such method exception:" + e);
									mBTHeadset_disconnectAudio = null;
								}
								Log.d(TAG,
										"received a bluetooth headset proxy");
								synchronized (mBTHeadsetMutex) {
									mBTHeadsetMutex.notify();
								}
							}
						}

						// On disconnect, the proxy and both methods are dropped, so later connect
						// attempts log that connectAudio is not reflected.
						@Override
						public void onServiceDisconnected(int profile) {
							mBTHeadset = null;
							mBTHeadset_connectAudio = null;
							mBTHeadset_disconnectAudio = null;
							Log.d(TAG,
									"received a bluetooth headset proxy disconnect message");
						}
					}, BluetoothProfile.HEADSET);

			if (ret) {
				result = waitUntilBluetoothHeadsetProxyReceived();
			}
		}
		return result;
	}

	/**
	 * Invokes connectAudio with no arguments. Success means the call returned Boolean true; any
	 * exception counts as failure.
	 */
	private boolean BluetoothHeadset_connectAudio() {
		boolean suc = false;
		if (mBTHeadset_connectAudio != null) {
			Object[] params = null;
			Object o = null;
			try {
				o = mBTHeadset_connectAudio
						.invoke(mBTHeadset, params);
			} catch (Exception e) {
				Log.e(TAG, "call reflected method connectAudio failed:" + e);
			}
			suc = Boolean.TRUE.equals(o);
			if (suc) {
				mBluetoothScoConnectedViaBTHeadset = true;
			}
			Log.w(TAG, "Bluetooth connect audio by reflecting " + suc);
		} else {
			Log.w(TAG, "connectAudio not reflected");
		}
		return suc;
	}

	/**
	 * Runs only when the link was made through connectAudio. The flag is cleared even if the call
	 * fails.
	 */
	private boolean BluetoothHeadset_disonnectAudio() {
		boolean suc = false;
		if (mBluetoothScoConnectedViaBTHeadset
				&& mBTHeadset_disconnectAudio != null) {
			Object[] params = null;
			Object o = null;
			try {
				o = mBTHeadset_disconnectAudio.invoke(mBTHeadset, params);
			} catch (Exception e) {
				Log.e(TAG, "call reflected method disconnectAudio failed:"
						+ e);
			}
			mBluetoothScoConnectedViaBTHeadset = false;
			suc = Boolean.TRUE.equals(o);
			Log.w(TAG, "Bluetooth disconnect audio by reflecting " + suc);

		} else {
			Log.w(TAG, "disconnectAudio not reflected");
		}
		return suc;
	}

	/**
	 * Detects headset connects and disconnects by comparing with mBluetoothHeadsetConnected. On a
	 * new connection it changes the route only when management and default-to-SCO are both on. On
	 * removal, the stored flag is cleared only if the change was not pended, so a pended removal
	 * is seen again on the next check.
	 */
	public void checkBluetoothHeadsetStatusAndChangeSpeakerType() {
		if (isBluetoothHeadsetConnected()) {
			if (!mBluetoothHeadsetConnected) {
				Log.d(TAG, "Bluetooth Headset has connected, toggle it on if needed");
				if (mBluetoothManagementEnabled && mDefaultToBluetoothSco
						&& !shouldPendSpeakerChange()) {
					changeSpeakerType();
				}
			}
			mBluetoothHeadsetConnected = true;
		}
		if (!isBluetoothHeadsetConnected()) {
			if (mBluetoothHeadsetConnected && !shouldPendSpeakerChange()) {
				Log.d(TAG, "Bluetooth Headset has been removed, toggle it off if needed");
				if (mBluetoothManagementEnabled && mDefaultToBluetoothSco
						&& !shouldPendSpeakerChange()) {
					changeSpeakerType();
				}
				mBluetoothHeadsetConnected = false;
			}
		}
	}

	/**
	 * From API 14, checks that the headset profile is connected; earlier systems treat any bonded
	 * device as connected. No adapter, no off-call SCO support, or any exception gives false.
	 */
	@TargetApi(14)
	public boolean isBluetoothHeadsetConnected() {
		boolean result = false;
		try {
            BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
			if (BTAdapter == null || !mAM.isBluetoothScoAvailableOffCall()) {
				return false;
			}
			if (Build.VERSION.SDK_INT >= 14) {
				if (BluetoothProfile.STATE_CONNECTED == BTAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
	                result = true;
	            } 
			} else {
				if (!BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty()) {
					result = true;
				} 
			}
		} catch (Exception e) {
			Log.w(TAG, "detect bluetooth error");
		}

		return result;
	}

	/**
	 * The caller changes the route at once while waiting for an answer. The answerer's change
	 * happens in onPlayerLooping, when playback starts.
	 */
	public void setIsCaller(boolean caller) {
		isCaller = caller;
		isCallerSet = true;
		if (isCaller) {
			Log.v(TAG,
					"As a caller, call changeSpeakerType() while waiting for peer to accept call");
			changeSpeakerType();
		}
	}

	/**
	 * Older speakerphone switch. Unlike switchToSpeakerphoneBlocked, it does not disconnect SCO
	 * first and sets a mode only when the speakerphone is configured for the music stream.
	 */
	@Deprecated
	private void switchToOuterSpeaker(int step) {
		Log.v(TAG, "switching to outer speaker");
		useOuterSpeakerProfile();
		if (isWiredHeadsetPlugedIn() && isWiredHeadsetHasMic()) {
			useHeadsetMicProfile();
		} else {
			useSpeakerMicProfile();
		}

		Log.v(TAG, "check if is using stream music");
		if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
			if (getPlayStream() == PLAY_STREAM_MUSIC) {
				Log.v(TAG, "Using music! setting mode to AudioManager.MODE_NORMAL");
				setMode(AudioManager.MODE_NORMAL);
			} else {
				Log.w(TAG,
						"Set to use stream music but not switched to that stream. Call setting mode from "
								+ mAM.getMode() + " to "
								+ getDefaultCallMode());
				setMode(getDefaultCallMode());
			}
		}
		mAM.setSpeakerphoneOn(true);
	}

	/**
	 * Older close-speaker switch, similar to switchToEarphoneBlocked, which also disconnects SCO
	 * first.
	 */
	@Deprecated
	private void switchToCloseSpeaker(int step) {
		Log.v(TAG, "switching to close speaker");
		if (isWiredHeadsetPlugedIn()) {
			if (isWiredHeadsetHasMic()) {
				useHeadsetSpeakerProfile();
				useHeadsetMicProfile();
			} else {
				useEarpieceSpeakerProfile();
				useEarpieceMicProfile();
			}
		} else {
			useEarphoneMicProfile();
			useInnerSpeakerProfile();
		}

		if (isBluetoothHeadsetConnected()) {
			if (mAM.getMode() == AudioManager.MODE_NORMAL
					&& getDefaultCallMode() == AudioManager.MODE_NORMAL) {
				Log.w(TAG,
						"When connected to bluetooth headphone and earphone, switch mode_normal to mode_in_call or defaultCallMode");
				setMode(AudioManager.MODE_IN_CALL);
			}
		} else {
			if (mAM.getMode() != getDefaultCallMode()) {
				Log.w(TAG, "Setting mode to " + getDefaultCallMode());
				setMode(getDefaultCallMode());
			}
		}
	}

	// if need reset player and recorder, mark them for reset
	private void markPlayerAndRecorderForReset() {
		// Each flag is set only if its loop is running, through markPlayerForReset and
		// markRecorderForReset.
		if (needResetPlayer()) {
			markPlayerForReset();
		}
		if (needResetRecorder()) {
			markRecorderForReset();
		}
	}

	/**
	 * Only a running loop is flagged. shouldResetPlayer reads the flag and setResetPlayerDone
	 * clears it.
	 */
	public void markPlayerForReset() {
		Log.v(TAG, "Mark player for reset");
		if (isPlayerLooping()) {
			mResetPlayer = true;
		}
	}

	public void markRecorderForReset() {
		Log.v(TAG, "Mark recorder for reset");
		if (isRecorderLooping()) {
			mResetRecorder = true;
		}
	}

	public boolean isRecorderLooping() {
		return mRecorderLooping;
	}

	/**
	 * Marks the record job finished in the start order only on the false-to-true edge, so repeated
	 * true calls change nothing.
	 */
	public void setRecorderLooping(boolean mRecorderLooping) {
		Log.v(TAG, "Recorder looping = " + mRecorderLooping);
		boolean prevLooping = this.mRecorderLooping;
		this.mRecorderLooping = mRecorderLooping;
		if (prevLooping == false && mRecorderLooping == true) {
			jobFinished(ORDER_TYPE_AUDIORECORD);
		}
	}

	public boolean isPlayerLooping() {
		return mPlayerLooping;
	}

	public void setCallAccepted(boolean isCallAccepted) {
	}

	/**
	 * In a group call while muted, soloing is skipped. Unsoloing always goes through.
	 */
	public void setStreamSolo(int stream, boolean solo) {
		if (mAM == null) {
			return;
		}
		if (solo) {
			if (this.isGroupCall() && this.isMuteMe()) {
				Log.v(TAG, "group call and mute me, no need to solo");
				return;
			}
			mAM.setStreamSolo(stream, true);
		} else {
			mAM.setStreamSolo(stream, false);
		}
	}

	/**
	 * Runs once per call, on the first report of a looping player before the call is established.
	 * It finishes the play job in the start order and sets callEstablished, so later calls skip
	 * this block. It also restores the speakerphone state saved in the constructor and lets the
	 * answerer, or a karaoke caller, apply the pended route change.
	 */
	private void onPlayerLooping() {
		if (!callEstablished && mPlayerLooping) {
			jobFinished(ORDER_TYPE_AUDIOPLAY);
			callEstablished = true;
			if (ModelAudioProfiles.useSpeakerPhoneWhenRinging()) {
				Log.w(TAG, "call established, reset speaker state to "
						+ speakerPhoneStateBeforeRing);
				mAM.setSpeakerphoneOn(speakerPhoneStateBeforeRing);
			}
			if (!isCaller) {
				Log.w(TAG,
						"As an answerer, launch delayed changeSpeakerType() when call accepted");
				changeSpeakerType();
			} else if (this.mIsKaraokeAudience || this.mIsKaraokeHost) {
				Log.w(TAG,
						"Karaoking, launch delayed changeSpeakerType() when call accepted");
				changeSpeakerType();
			}

			// toggle the speakerphone on and off once, shortly after the call is established
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 2 seconds, if the SDK config allows it, turns the speakerphone on,
					// reapplies the speakerphone mode and turns the speakerphone off again. The
					// static flag stops this from repeating in the process.
					if (bSimChgSpeakerFlag && SdkEnvironment.CONFIG.audioUseSwitchSpeakerOnThenOff) {
						if(mAM == null) {
							return;
						}
						mAM.setSpeakerphoneOn(true);
						switchToSpeakerphoneSetMode();
						mAM.setSpeakerphoneOn(false);
						bSimChgSpeakerFlag = false;
						Log.w(TAG, "Switch Speaker On then Off .");
					}
				}
			}, 2000);
		}
	}

	public void setPlayerLooping(boolean mPlayerLooping) {
		Log.v(TAG, "Player looping = " + mPlayerLooping);
		this.mPlayerLooping = mPlayerLooping;
		onPlayerLooping();
	}

	/**
	 * Reset handshake with the recorder loop: markRecorderForReset sets the flag, the loop reads
	 * it here, and setResetRecorderDone clears it.
	 */
	public boolean shouldResetRecorder() {
		return mResetRecorder;
	}

	public void setResetRecorderDone() {
		Log.v(TAG, "Recorder reset done");
		mResetRecorder = false;
	}

	public boolean shouldResetPlayer() {
		return mResetPlayer;
	}

	public void setResetPlayerDone() {
		Log.v(TAG, "Player reset done");
		mResetPlayer = false;
	}

	/**
	 * Maps an SDK volume level onto the stream's scale as (vol + 1) * max / maxLevel, clamped to
	 * max. With a stream max of 15 and 10 SDK levels, vol 4 gives 5 * 15 / 10 = 7 by integer
	 * division, and vol 9 gives 15. Flags 0 shows no system UI.
	 */
	public void setPlayStreamVolume(int vol) {
		int streamMaxVolume = mAM.getStreamMaxVolume(getVolumeStream());
		int v = (vol + 1) * streamMaxVolume / SdkConfig.instance().getMaxVolumeLevel();
		if (v > streamMaxVolume)
			mAM.setStreamVolume(getVolumeStream(), streamMaxVolume, 0);
		else
			mAM.setStreamVolume(getVolumeStream(), v, 0);
	}

	/**
	 * With extra volume, AudioParams' extra level decides. At extra level 1, a quieter request
	 * only shows the volume UI (ADJUST_SAME with flag 1, FLAG_SHOW_UI). At the system maximum, a
	 * louder request does nothing. At extra level 0, the system volume steps normally. Other cases
	 * change nothing. Without extra volume it always steps. Always returns true.
	 */
	public boolean adjustPlayStreamVolume(boolean louder, boolean extra) {
		if (extra) {
			AudioParams ap = AudioParams.inst();
			int extraVol = ap.getExtraVol();
			int sysVol = mAM.getStreamVolume(getVolumeStream());
			int sysVolMax = mAM.getStreamMaxVolume(getVolumeStream());

			if (extraVol == 1 && louder == false)
				mAM.adjustStreamVolume(getVolumeStream(),
						AudioManager.ADJUST_SAME, 1);
			else if (sysVol == sysVolMax && louder == true)
				;
			else if (extraVol == 0)
				mAM.adjustStreamVolume(getVolumeStream(),
						(louder ? AudioManager.ADJUST_RAISE
								: AudioManager.ADJUST_LOWER), 1);
		} else
			mAM.adjustStreamVolume(getVolumeStream(),
					(louder ? AudioManager.ADJUST_RAISE
							: AudioManager.ADJUST_LOWER), 1);
		return true;
	}

	public int getPlayStreamVolume() {
		return mAM.getStreamVolume(getVolumeStream());
	}

	/**
	 * Cycles MIC, DEFAULT, VOICE_CALL, VOICE_COMM and back to MIC. audioSourceNumber gives the
	 * cycle length, 4.
	 */
	public void switchNextAudioSource() {
		if (getRecordSource() == RECORD_SOURCE_MIC) {
			setRecordSource(RECORD_SOURCE_DEFAULT);
		} else if (getRecordSource() == RECORD_SOURCE_DEFAULT) {
			setRecordSource(RECORD_SOURCE_VOICE_CALL);
		} else if (getRecordSource() == RECORD_SOURCE_VOICE_CALL) {
			setRecordSource(RECORD_SOURCE_VOICE_COMM);
		} else if (getRecordSource() == RECORD_SOURCE_VOICE_COMM) {
			setRecordSource(RECORD_SOURCE_MIC);
		}
	}

	public int audioSourceNumber() {
		return 4;
	}

	/**
	 * Only writes a flag in ModelAudioProfiles; no profile or route is changed here.
	 */
	public void setUseStreamMusicWhenLoudspeakerIsOn() {
		ModelAudioProfiles.localSetUseStreamMusic = true;
	}

	public void setUseStreamVoiceCallWhenLoudspeakerIsOn() {
		ModelAudioProfiles.localSetUseStreamMusic = false;
	}

	public boolean isUsingStreamMusicWhenLoudspeakerIsOn() {
		return ModelAudioProfiles.speakerUseStreamMusic();
	}

	/**
	 * Moves to the next candidate with wraparound (index 4 goes back to 0) and applies it, using
	 * the play stream as the volume stream.
	 */
	public void switchToNextAudioTrackConfig() {
		atConfigIndex++;
		if (atConfigIndex >= atConfigNum) {
			atConfigIndex = 0;
		}
		setPlayStream(atConfigs[atConfigIndex].playStream);
		setVolumeStream(atConfigs[atConfigIndex].playStream);
		setPlayChannelConfig(atConfigs[atConfigIndex].channelConfig);
		setPlaySampleRate(atConfigs[atConfigIndex].sampleRate);
		setPlaySampleBitConfig(atConfigs[atConfigIndex].sampleBit);
	}

	public int maxAudioTrackConfigNumber() {
		return atConfigNum;
	}

	/**
	 * The buffer size is the AudioParams value at index 22 times one 20 ms play chunk, plus one
	 * more chunk. If the platform minimum is larger, that minimum is rounded up to whole chunks
	 * instead, again plus one. At 16 kHz mono 16-bit a chunk is 640 bytes; with an index-22 value
	 * of 8 the target is 5120, and a 7000-byte minimum becomes 11 chunks (7040), returning 7680.
	 */
	public int getProperAudioTrackBufferSize() {

		AudioParams ap = AudioParams.inst();
		int play20msBuffSize = this.getPlayer20msBuffSize();

		int targetBufferSize = play20msBuffSize
				* ap.getParamsFromIndex(22);
		int playMinSize = AudioTrack.getMinBufferSize(getPlaySampleRate(), getPlayChannelConfig(), getPlaySampleBitConfig());
		Log.e(TAG, "playMinSize=" + playMinSize);

		if (playMinSize <= targetBufferSize) {
			return targetBufferSize + this.getPlayer20msBuffSize();
		}
		Log.i(TAG, "[audio]audio track minSize >= 120ms, actualSize=" + playMinSize);

		// round the minimum buffer size up to whole 20ms chunks
		int increaseNum = playMinSize / play20msBuffSize + ((playMinSize % play20msBuffSize == 0) ? 0
				: 1);

		return increaseNum * play20msBuffSize + getPlayer20msBuffSize();
	}

	// bytes of 20ms of decoded audio
	public int getSource20msBuffSize() {
		// Multiplies before dividing so rates like 44100 come out exact: 44100 * 20 * 2 * 1 / 1000
		// = 1764 bytes for mono.
		return getDecoderSampleRate() * 20 * getDecoderSampleByteCount()
				* getDecoderChannelCount() / 1000; // 20ms
	}

	// the larger of the decoded and played 20ms sizes
	public int getOutChunkSize() {
		// With a 44.1 kHz mono decoder (1764 bytes) and 16 kHz mono play (640 bytes), it returns
		// 1764.
		int source20ms = this.getSource20msBuffSize();
		int play20ms = this.getPlayer20msBuffSize();
		Log.e(TAG, "source20ms:" + source20ms + ",play20ms:" + play20ms);
		if (source20ms > play20ms) {
			return source20ms;
		}

		return play20ms;
	}

	public int getPlayer20msBuffSize() {
		// Same formula for playback: 44.1 kHz stereo 16-bit gives 44100 * 20 * 2 * 2 / 1000 = 3528
		// bytes.
		return getPlaySampleRate() * 20 * getPlaySampleByteCount() * getPlayChannelCount() / 1000; // 20ms
	}

	/**
	 * Called when the recording is all zero. It reapplies the default call mode through setMode,
	 * so the start order still applies.
	 */
	public void switchModeOnRecordAllZero() {
		int defaultMode = getDefaultCallMode();
		Log.w(TAG, "Record all zero, switch mode to default mode:" + defaultMode);
		setMode(defaultMode);
	}

	private YYMedia.OnMediaConnectionStatusListener mListener = null;

	public void setMediaConnectionStatusListener(YYMedia.OnMediaConnectionStatusListener listener) {
		mListener = listener;
	}

	/**
	 * Starts true and is cleared by onCallConfig or by the 10-second timer.
	 * mDelayedNotifyRecordError marks a held-back 912.
	 */
	private Boolean mShouldDelayNotifyRecordError = true;
	private boolean mDelayedNotifyRecordError = false;

	/**
	 * While delaying is on, a state of 912 is reported as 919 at once, and a task is posted to
	 * report 912 after 10 seconds with delaying turned off. Every other state, and 912 once
	 * delaying is off, goes straight to the listener, if one is set.
	 */
	public void notifyAudioRecorderStatus(int state) {
		Log.e(TAG, "notifyAudioRecorderStatus state=" + state);
		synchronized (mShouldDelayNotifyRecordError) {
			if (mShouldDelayNotifyRecordError && state == 912) {
				mDelayedNotifyRecordError = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mShouldDelayNotifyRecordError = false;
						mDelayedNotifyRecordError = false;
						Log.e(TAG, "10s timeout after error notified.");
						notifyAudioRecorderStatus(912);
					}
				}, 10000);
				state = 919;
			}
		}
		if (mListener != null) {
			mListener.onMediaConnectionStatusChange(state);
		}
	}

	/**
	 * Applies the server-side configuration after a call config arrives. It first releases a
	 * held-back recorder error. It then compares the mode, mic source, record channels, play
	 * channels, speaker stream and the AudioParams index-22 value with what is in use. Any
	 * difference outside Bluetooth SCO triggers changeSpeakerType to rebuild the route.
	 */
	public void onCallConfig() {
		synchronized (mShouldDelayNotifyRecordError) {
			mShouldDelayNotifyRecordError = false;
			if (mDelayedNotifyRecordError) {
				mDelayedNotifyRecordError = false;
				notifyAudioRecorderStatus(912);
			}
		}
		if(getDefaultCallMode() != mAM.getMode()) {
			Log.w(TAG, "Warning! server gives a different mode config! current mode is " +  
				mAM.getMode() + " but server requires " + getDefaultCallMode());
			// A mode mismatch is applied at once only for a known caller not recording over SCO.
			// Others leave it to a later route change.
			if(mRecordDevice == RECORD_DEVICE_BLUETOOTH_SCO){
				Log.d(TAG, "Using bluetooth sco, the mode change will be recorded and performed when sco is off");
			} else if(isCallerSet && isCaller){
				Log.w(TAG, "Caller, set Mode to default call mode immediately");
				setMode(getDefaultCallMode());
			}
		}
		boolean ResetRecorder = false;
		if(mRecordDevice != RECORD_DEVICE_BLUETOOTH_SCO) {
			// setRecordSourceByMicConfig returns the previous source, so comparing it with the new
			// field shows whether the server changed the mic type.
			int oldSource = this.setRecordSourceByMicConfig(ModelAudioProfiles.getAudioRecordMicConfig(getRecordDevice()));
			if(mRecordSource != oldSource) {
				Log.w(TAG, "Warning! servier configs a different micType: " + mRecordSource + ", the old value is: " + oldSource);
				ResetRecorder = true;
			}
			int lastChannelCount = getRecordChannelCount();
			int lastChannelSelect = mRecordChannelSelect;
			setRecordChannelByIndex(ModelAudioProfiles.getRecorderChannelIdx(mRecordDevice));
			if(lastChannelCount != getRecordChannelCount()){
				Log.w(TAG, "Warning! server configs a different channel setting, origin:" + lastChannelCount
					+ ", and server requires:" + getRecordChannelCount());
				ResetRecorder = true;
			}
			// The channel selection matters only in stereo, so a changed selection in mono does
			// not force a reset.
			if(getRecordChannelCount() > 1 && lastChannelSelect != mRecordChannelSelect){
				Log.w(TAG, "The server configs to switch channel, origin:" + lastChannelSelect
						+ ", server requires:" + mRecordChannelSelect);
				ResetRecorder = true;
			}
		}

		boolean ResetPlayer = false;
		if(mPlayDevice != PLAY_DEVICE_BLUETOOTH_SCO) {
			boolean useChannelStereo = ModelAudioProfiles.useChannelStereo();
			// XOR is true when the stereo setting in use and the one now requested disagree.
			if((this.mPlayChannel == PLAY_CHANNEL_STEREO) ^ useChannelStereo){
				Log.w(TAG, "Warning! channel config conflict between server and local");
				ResetPlayer = true;
			}
			if(mAM.isSpeakerphoneOn()){
				boolean speakerUseStreamMusic = ModelAudioProfiles.speakerUseStreamMusic();
				if((this.mPlayStream == PLAY_STREAM_MUSIC) ^ speakerUseStreamMusic){
					Log.w(TAG, "Warning! stream config conflict between server and local");
					ResetPlayer = true;
				}
			}
			AudioParams ap = AudioParams.inst();
			// Any value other than 8 at index 22 is treated as a buffer-size conflict.
			if(ap != null && ap.getParamsFromIndex(22) != 8){
				Log.e(TAG, "Warning! play buffer size config conflict between server and local");
				ResetPlayer = true;
			}
		}
		if (ResetPlayer || ResetRecorder){
			Log.w(TAG, "Some parameters have been changed by server config, call changeSpeakerType()");
			changeSpeakerType();
		}
	}

	/**
	 * On each plug broadcast, stores the state, mic flag and name, and reports 2 (with mic), 1
	 * (without) or 0 (unplugged) to AudioParams. It schedules one changeSpeakerType a second
	 * later. Further broadcasts within that second only update the fields, so a burst causes a
	 * single route change.
	 */
	private BroadcastReceiver HeadsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == Intent.ACTION_HEADSET_PLUG && intent.hasExtra("state")) {
				mHeadsetState = intent.getIntExtra("state", -1);
				AudioParams ap = AudioParams.inst();
				if (mHeadsetState == 1) { // headset in
					mHeadsetHasMic = intent.getIntExtra("microphone", -1);
					mHeadsetName = intent.getStringExtra("name");
					if (mHeadsetHasMic == 1) {
						ap.setHeadsetStatus(2);
					} else {
						ap.setHeadsetStatus(1);
					}
					Log.w(TAG, "Headset \"" + mHeadsetName + "\" with"
							+ ((mHeadsetHasMic == 1) ? "" : "out")
							+ " mic has just been pluged in");
				} else { // headset out
					Log.w(TAG, "Headset \"" + mHeadsetName + "\" with"
							+ ((mHeadsetHasMic == 1) ? "" : "out")
							+ " mic has just been unpluged");
					mHeadsetState = 0;
					mHeadsetHasMic = 0;
					mHeadsetName = "";
					ap.setHeadsetStatus(0);
				}
				Log.d(TAG, "mHeadsetState=" + mHeadsetState
						+ ", mHeadsetHasMic=" + mHeadsetHasMic
						+ ", mHeadsetName=" + mHeadsetName);
				if(!mHeadsetStatusChangePending) {
					mHeadsetStatusChangePending = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							changeSpeakerType();
							mHeadsetStatusChangePending = false;
						}
					}, 1000);
				}
			}
		}
	};

	/**
	 * -1 means unknown, as before registration and after unregistering. isWiredHeadsetPlugedIn and
	 * isWiredHeadsetHasMic test for values above 0.
	 */
	private boolean mHeadsetPlugReceiverRegistered = false;
	private int mHeadsetState = -1;
	private int mHeadsetHasMic = -1;
	private String mHeadsetName = "";
	private boolean mHeadsetStatusChangePending = false;

	/**
	 * The sticky intent returned on registration gives the current plug state, so the
	 * constructor's profile matches a headset that is already plugged in. Missing extras read as
	 * 0, and any state other than 1 reports status 0 to AudioParams. Returns 0, or -1 if
	 * registration threw.
	 */
	private int registerHeadsetPlugReceiver() {
		int i = 0;
		Log.v(TAG, "registerHeadsetPlugReceiver()");
		try {
			AudioParams ap = AudioParams.inst();
			if (!mHeadsetPlugReceiverRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				Intent sticky = context.registerReceiver(HeadsetPlugReceiver, intentFilter);
				mHeadsetPlugReceiverRegistered = true;
				if (sticky != null) {
					mHeadsetState = sticky.getIntExtra("state", 0);
					mHeadsetHasMic = sticky.getIntExtra("microphone", 0);
					mHeadsetName = sticky.getStringExtra("name");
					if (mHeadsetState == 1) {
						Log.w(TAG,
								"Headset \""
										+ mHeadsetName
										+ "\" with"
										+ ((mHeadsetHasMic == 1) ? "" : "out")
										+ " mic is already pluged in");
						if (mHeadsetHasMic == 1) {
							ap.setHeadsetStatus(2);
						} else {
							ap.setHeadsetStatus(1);
						}
					}
				}
				if (mHeadsetState != 1) {
					ap.setHeadsetStatus(0);
					Log.w(TAG, "No headset detected");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "registerHeadsetPlugReceiver error");
			return -1;
		}
		return i;
	}

	/**
	 * Reports -1 to AudioParams and resets the stored headset fields to unknown. An exception
	 * while unregistering is ignored.
	 */
	private void unregisterHeadsetPlugReceiver() {
		Log.v(TAG, "unregisterHeadsetPlugReceiver()");
		AudioParams ap = AudioParams.inst();
		if (ap != null){
			ap.setHeadsetStatus(-1);

		}
		if (mHeadsetPlugReceiverRegistered) {
			try {
				context.unregisterReceiver(HeadsetPlugReceiver);
				mHeadsetPlugReceiverRegistered = false;
			} catch (Exception e) {
			}
			mHeadsetState = -1;
			mHeadsetHasMic = -1;
			mHeadsetName = "";
		}
	}

	public boolean isWiredHeadsetPlugedIn() {
		return mHeadsetState > 0;
	}

	public boolean isWiredHeadsetHasMic() {
		return mHeadsetHasMic > 0;
	}

	/**
	 * Maps a model mic config to a source: 1 is MIC, 2 is VOICE_CALL, 3 is VOICE_COMM, and 0 or
	 * anything else is DEFAULT. Returns the source it replaced.
	 */
	public int setRecordSourceByMicConfig(int micConfig) {
		int oldval = mRecordSource;
		switch (micConfig) {
		case 1:
			mRecordSource = RECORD_SOURCE_MIC;
			break;
		case 2:
			mRecordSource = RECORD_SOURCE_VOICE_CALL;
			break;
		case 3:
			mRecordSource = RECORD_SOURCE_VOICE_COMM;
			break;
		case 0:
		default:
			mRecordSource = RECORD_SOURCE_DEFAULT;
		}
		return oldval;
	}

	/**
	 * Devices flagged by ModelAudioProfiles get a recorder reset whenever the track or OpenSL
	 * player starts.
	 */
	public void markRecorderForResetIfNeeded() {
		if (ModelAudioProfiles.shouldResetRecorderOnAudioTrackUp()) {
			Log.w(TAG, "AudioTrack/Opensl started, mark recorder for reset");
			this.markRecorderForReset();
		}
	}

	/**
	 * Starts muted. A mute change during karaoke triggers a route change, because the audience
	 * profiles choose 44.1 kHz or 16 kHz by mute state.
	 */
	private boolean mIsMuteMe = true;

	public void muteMe(boolean isMute) {
		if (mIsMuteMe != isMute) {
			mIsMuteMe = isMute;
			if (this.isKaraokeHost() || this.isKaraokeAudience()) {
				changeSpeakerType();
			}
		}
		Log.e(TAG, "muteMe: " + isMute);
		if (this.isGroupCall()) {

		}
	}

	public boolean isMuteMe() {
		return mIsMuteMe;
	}

	private boolean mIsKaraokeHost = false;

	/**
	 * Ignored outside group calls or when the value is unchanged. Otherwise a route change applies
	 * the host rates.
	 */
	public void setIsKaraokeHost(boolean isHost) {
		Log.d(TAG, "setIsKaraokeHost " + isHost);
		if (!mIsGroupCall || (isHost == mIsKaraokeHost)) {
			return;
		}
		mIsKaraokeHost = isHost;
		changeSpeakerType();
	}

	public boolean isKaraokeHost() {
		return mIsKaraokeHost;
	}

	private boolean mIsKaraokeAudience = false;

	/**
	 * Also ignored while this side is the host, so these setters never make one side both host and
	 * audience.
	 */
	public void setIsKaraokeAudience(boolean isAud) {
		Log.d(TAG, "setIsKaraokeAudience " + isAud);
		if (!mIsGroupCall || mIsKaraokeHost
				|| (isAud == mIsKaraokeAudience)) {
			return;
		}
		mIsKaraokeAudience = isAud;
		changeSpeakerType();
	}

	public boolean isKaraokeAudience() {
		return mIsKaraokeAudience;
	}

	private boolean mIsGroupCall = false;

	/**
	 * Does not change the route. The group flag is read by shouldPendSpeakerChange, setStreamSolo,
	 * muteMe and the karaoke setters.
	 */
	public void setIsGroupCall(boolean is) {
		Log.d(TAG, "setIsGroupCall " + is);
		mIsGroupCall = is;
	}

	public boolean isGroupCall() {
		return mIsGroupCall;
	}

	private int mOpenslPlayStreamType = 0;

	/**
	 * The new stream takes effect only through checkOpenslParams, so a route change is requested
	 * right away. Returns the stored value.
	 */
	public int setOpenslPlayStreamType(int streamType) {
		mOpenslPlayStreamType = streamType;
		Log.d(TAG, "Using OpenSL play, change speaker type");
		changeSpeakerType();
		return mOpenslPlayStreamType;
	}

	public int getOpenslPlayStreamType() {
		return mOpenslPlayStreamType;
	}

	public void setDefaultToBluetooth(boolean on) {
		Log.d(TAG, "setDefaultToBluetooth:" + on);
		mDefaultToBluetoothSco = on;
	}

	/**
	 * Enabling registers the SCO receiver at once. Disabling unregisters it and resets the last
	 * SCO state.
	 */
	public void enableBluetoothManagement(boolean enable) {
		Log.d(TAG, "enableBluetoothManagement:" + enable);
		if (enable) {
			mBluetoothManagementEnabled = true;
			registerBluetoothReceiver();
		} else {
			mBluetoothManagementEnabled = false;
			unregisterBluetoothReceiver();
		}
	}

	public boolean isBluetoothEnabled() {
		return false;
	}
	
	/**
	 * Counts route changes requested while pended or running. speakerChangeDone collapses any
	 * number of them into one replay.
	 */
	private volatile int mPendingSpeakerChangeTimes = 0;
	private volatile boolean isSpeakerChangeOnGoing = false;
	private void startSpeakerChange(){
		isSpeakerChangeOnGoing = true;
	}
	
	/**
	 * Runs at the end of each worker. Clearing the running flag first lets the replayed
	 * changeSpeakerType pass shouldPendSpeakerChange.
	 */
	private void speakerChangeDone(){
		isSpeakerChangeOnGoing = false;
		if(mPendingSpeakerChangeTimes > 0){
			mPendingSpeakerChangeTimes = 0;
			Log.v(TAG,"Call pending speaker change");
			changeSpeakerType();
		}
	}
	
	/**
	 * Pends when neither a caller role nor a group call is known, when an answerer is still before
	 * establishment and playback, or while a change is running. For example, a one-to-one answerer
	 * with no looping player pends until onPlayerLooping sets callEstablished.
	 */
	private boolean shouldPendSpeakerChange(){
		Log.v(TAG, "Pend check: Cs:" + isCallerSet + ", G:" + mIsGroupCall + ", E:" + callEstablished +
				", Cl:" + isCaller + ", P:" + mPlayerLooping + ", N:" + isSpeakerChangeOnGoing + "|" 
				+ mPendingSpeakerChangeTimes);
		return (!isCallerSet && !mIsGroupCall) || 
				((!callEstablished && !isCaller && !mPlayerLooping) ||
				isSpeakerChangeOnGoing);
	}
	
	/**
	 * Entry point for every route change. Before init it does nothing, and when pended it only
	 * counts. Otherwise it runs the blocking switch on a new thread. The speakerphone is used if
	 * it is on. Bluetooth SCO is used if a headset is connected with management and default-to-SCO
	 * on. Otherwise the earpiece or wired headset is used.
	 */
	public void changeSpeakerType() {
		Log.v(TAG, "Change speaker type");
		if (!initiated) {
			Log.w(TAG, "AudioDeviceManager not initiated.");
			return;
		}
		if (shouldPendSpeakerChange()){
			mPendingSpeakerChangeTimes++;
			return;
		}
		startSpeakerChange();
				// Brings receiver registration in line with mBluetoothManagementEnabled before the
				// worker waits on SCO broadcasts.
				if (mBluetoothManagementEnabled && !mBluetoothReceiverRegistered) {
					Log.w(TAG, "Registering bluetooth receiver");
					registerBluetoothReceiver();
				} else if (!mBluetoothManagementEnabled
						&& mBluetoothReceiverRegistered) {
					Log.w(TAG, "De-registering bluetooth receiver");
					unregisterBluetoothReceiver();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mAM.isSpeakerphoneOn()) {
							Log.v(TAG, "Using outer speaker profile");
							switchToSpeakerphoneBlocked();
						} else if (isBluetoothHeadsetConnected() && mBluetoothManagementEnabled
								&& mDefaultToBluetoothSco) {
							Log.d(TAG, "mAM.isBluetoothScoOn():" + mAM.isBluetoothScoOn() + ", getBluetoothScoState()" + lastBluetoothScoState());
							switchToBluetoothScoBlocked();
						} else {
							switchToEarphoneBlocked();
						}
						Log.v(TAG,"Switched, isBluetoothScoOn():" + mAM.isBluetoothScoOn() + ",getBluetoothScoState()=" + lastBluetoothScoState());
						// After the switch, AudioParams gets the new route code and the play
						// stream's current system volume.
						checkAndSetAudioOutRoute.run();
						AudioParams ap = AudioParams.inst();
						ap.changeSystemVol(mAM.getStreamVolume(getPlayStream()));
						// Only the first change after creation holds the running flag one extra
						// second before releasing it.
						if (mFirstSpeakerChange) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							mFirstSpeakerChange = false;
						}
						speakerChangeDone();
					}
				}).start();
	}
	
	/**
	 * With management on, a registered receiver and a connected headset, turns SCO routing off. If
	 * the link is connected, it closes the link the way it was opened, then waits up to 2 seconds
	 * for the disconnected broadcast.
	 */
	private void disconnectBluetoothScoBlocked() {
		if (!mBluetoothManagementEnabled) {
			Log.d(TAG,
					"disconnectBluetoothScoBlocked: Bluetooth Management not enabled");
			return;
		}

		Log.v(TAG, "isBluetoothScoOn:" + mAM.isBluetoothScoOn()
				+ ", state=" + lastBluetoothScoState());
		// if b/t sco is on or to be on,
		if (mBluetoothReceiverRegistered && isBluetoothHeadsetConnected()) {
			if (mAM.isBluetoothScoOn()) {
				mAM.setBluetoothScoOn(false);
			}
			if (mBluetoothScoLastState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				if (mBluetoothScoConnectedViaBTHeadset) {
					BluetoothHeadset_disonnectAudio();
				} else {
					mAM.stopBluetoothSco();
				}
				
				if (waitUntilBluetoothScoDisconnected()) {
					Log.v(TAG, "BluetoothSco disconnected");
				}
			}
		}
	}

	/**
	 * SCO is torn down before the speaker profiles are applied. The mode is set before the
	 * speakerphone is switched on: MODE_NORMAL on the music stream, the default call mode
	 * otherwise.
	 */
	private void switchToSpeakerphoneBlocked() {
		Log.v(TAG, "switching to speakerphone in blocked mode");
		disconnectBluetoothScoBlocked();
		useOuterSpeakerProfile();
		if (isWiredHeadsetPlugedIn() && isWiredHeadsetHasMic()) {
			useHeadsetMicProfile();
		} else {
			useSpeakerMicProfile();
		}
		int mode = getDefaultCallMode();
		if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
			if (getPlayStream() == PLAY_STREAM_MUSIC) {
				Log.v(TAG, "Using music! setting mode to AudioManager.MODE_NORMAL");
				setMode(AudioManager.MODE_NORMAL);
			} else {
				Log.w(TAG,
						"Set to use stream music but not switched to that stream. Call setting mode from "
								+ mAM.getMode() + " to "
								+ mode);
				setMode(mode);
			}
		} else {
			Log.v(TAG,"Switch mode to default Call mode:" + mode );
			setMode(mode);
		}
		mAM.setSpeakerphoneOn(true);
	}

	/**
	 * The mode half of the speakerphone switch, with no profile or route change. The delayed
	 * on-then-off toggle uses it.
	 */
	private void switchToSpeakerphoneSetMode() {
		int mode = getDefaultCallMode();
		if (isUsingStreamMusicWhenLoudspeakerIsOn()) {
			if (getPlayStream() == PLAY_STREAM_MUSIC) {
				Log.v(TAG, "Using music! setting mode to AudioManager.MODE_NORMAL");
				setMode(AudioManager.MODE_NORMAL);
			} else {
				Log.w(TAG,
					"Set to use stream music but not switched to that stream. Call setting mode from "
					+ mAM.getMode() + " to "
					+ mode);
				setMode(mode);
			}
		} else {
			Log.v(TAG,"Switch mode to default Call mode:" + mode );
			setMode(mode);
		}
	}

	/**
	 * Uses the wired headset profiles if a headset is plugged in (headset or earpiece variant, by
	 * mic), and the built-in earpiece otherwise. With a Bluetooth headset connected, MODE_NORMAL
	 * is replaced by the default call mode, or by MODE_IN_CALL if that default is itself normal.
	 * Without one, the default call mode is enforced.
	 */
	private void switchToEarphoneBlocked() {
		Log.v(TAG, "switching to earphone in blocked mode");
		disconnectBluetoothScoBlocked();
		if (isWiredHeadsetPlugedIn()) {
			if (isWiredHeadsetHasMic()) {
				useHeadsetSpeakerProfile();
				useHeadsetMicProfile();
			}else {
				useEarpieceSpeakerProfile();
				useEarpieceMicProfile();
			}
		} else {
			useEarphoneMicProfile();
			useInnerSpeakerProfile();
		}

		int defmode = getDefaultCallMode();
		int curmode = mAM.getMode();
		
		if(isBluetoothHeadsetConnected()){
			if (curmode == AudioManager.MODE_NORMAL){
				Log.w(TAG,"Bluetooth headset connected, switch from mode 0 to mode "
						+ ((defmode == AudioManager.MODE_NORMAL) ? AudioManager.MODE_IN_CALL : defmode)
						+ " to enable earphone");
				if (defmode == AudioManager.MODE_NORMAL){
					setMode(AudioManager.MODE_IN_CALL);
				} else {
					setMode(defmode);
				}
			}
		} else {
			if(curmode != defmode){
				Log.d(TAG, "Switch to default call mode " + getDefaultCallMode());
				setMode(getDefaultCallMode());
			}
		}
	}

	/**
	 * Applies both SCO profiles and moves to an in-call mode. It then starts SCO and waits up to 2
	 * seconds for the connected broadcast; on timeout it tries the headset proxy's connectAudio.
	 * If SCO is still not on and connected afterwards, it falls back to switchToEarphoneBlocked.
	 * Returns at once when management is off.
	 */
	private void switchToBluetoothScoBlocked() {

		Log.v(TAG, "switching to bluetooth sco");

		if (!mBluetoothManagementEnabled) {
			Log.d(TAG, "switchToBluetoothScoBlocked: Bluetooth Management not enabled");
			return;
		}

		useBluetoothScoProfile();
		useBluetoothMicProfile();

		int targetMode = switchToBluetoothModeBlocked();

		if (isBluetoothHeadsetConnected()) {
			mAM.startBluetoothSco();
			if (!waitUntilBluetoothScoConnected()) {
				getBluetoothHeadsetProxyBlocked();
				BluetoothHeadset_connectAudio();
			}
			mAM.setBluetoothScoOn(true);
		}
		
		// Gives routing one more second to come up before the final check.
		if (!mAM.isBluetoothScoOn()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		
		if (mAM.isBluetoothScoOn()
				&& (mBluetoothScoLastState == AudioManager.SCO_AUDIO_STATE_CONNECTED)) {
			// Once SCO is up, the mode is set again if it drifted during connection, then checked
			// for up to half a second.
			if ((mAM.getMode()) != targetMode) {
				Log.w(TAG, "mode is not " + targetMode
						+ " in bluetooth sco, trying to re-set");
				setMode(targetMode);
				waitUntilModeChangedTo(targetMode);
			}
		} else {
			Log.w(TAG,
					"Switch to Bluetooth failed, fall back to inner speaker");
			switchToEarphoneBlocked();
		}
	}

	/**
	 * From API 21 the target is MODE_IN_COMMUNICATION. Earlier, MODE_IN_CALL is tried first; if it
	 * does not take within the wait, MODE_IN_COMMUNICATION is tried from API 11. Returns the mode
	 * aimed at last, which may still differ from the actual mode.
	 */
	@TargetApi(value = 11)
	private int switchToBluetoothModeBlocked() {

		int targetMode = AudioManager.MODE_IN_COMMUNICATION;
		if (Build.VERSION.SDK_INT < 21) {
			targetMode = AudioManager.MODE_IN_CALL;
			if (mAM.getMode() != targetMode) {
				Log.v(TAG, "setting mode from " + mAM.getMode() + " to " + AudioManager.MODE_IN_CALL);
				setMode(targetMode);
				if (! waitUntilModeChangedTo(targetMode)) {
					if (Build.VERSION.SDK_INT >= 11) {
						targetMode = AudioManager.MODE_IN_COMMUNICATION;
						Log.w(TAG, "setMode failed, try mode " + targetMode + ".");
						setMode(targetMode);
						if (!waitUntilModeChangedTo(targetMode)) {
							Log.e(TAG, "set to mode " + targetMode + " failed too, the bluetooth may not work properly");
						}
					}
				}
			}
		} else {
			targetMode = AudioManager.MODE_IN_COMMUNICATION;
			if (mAM.getMode() != targetMode) {
				Log.v(TAG, "setting mode from " + mAM.getMode() + " to " + targetMode);
				setMode(targetMode);
				waitUntilModeChangedTo(targetMode);
			}
		}
		return targetMode;
	}

	/* wait until current audio mode become mode, try at most 5 times */
	private boolean waitUntilModeChangedTo(int mode) {
		// Polls every 100 ms up to five times, so it gives up after about half a second; an
		// interrupt stops it early. The result comes from a final check, not from the loop.
		int tryTime = 5;
		while (mAM.getMode() != mode && tryTime-- > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return (mAM.getMode() == mode);
	}

	/**
	 * Checks the state before waiting, so a disconnect seen earlier returns at once. Otherwise it
	 * waits up to 2 seconds for the receiver's notify and reports whether the state reached
	 * disconnected.
	 */
	private boolean waitUntilBluetoothScoDisconnected() {
		boolean result = true;
		if (mBluetoothScoLastState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {// bluetooth auido route hasn't been
															// turned off yet
			synchronized (mBluetoothDisconnectMutex) {
				try {
					mBluetoothDisconnectMutex.wait(2000);
				} catch (InterruptedException e) {
					Log.w(TAG, "Wait bluetooth sco disconnect interrupted");
				}
			}
			if (mBluetoothScoLastState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				Log.w(TAG,"waiting bluetooth disconnect for 2 second and its still not done.");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Connected counterpart, with the same 2-second bound.
	 */
	private boolean waitUntilBluetoothScoConnected() {
		boolean result = true;
		if (mBluetoothScoLastState != AudioManager.SCO_AUDIO_STATE_CONNECTED) { // bluetooth auido route hasn't been
															// turned on yet
			synchronized (mBluetoothConnectedMutex) {
				try {
					mBluetoothConnectedMutex.wait(2000);
				} catch (InterruptedException e) { // it's okay if somebody
													// interrupted this thread.
					Log.w(TAG, "Wait bluetooth sco connect interrupted");
				}
			}
			if (mBluetoothScoLastState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				Log.w(TAG,
								"Waiting bluetoothsco connect for 2 second and its still not done.");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Applies the first mode change once the start order allows it. It sleeps 100 ms between
	 * checks of shouldWaitOrder, then sets targetMode, which setMode may update in the meantime,
	 * and finishes the set-mode job. status moves from not started to running to finished and is
	 * never reset, so the thread runs at most once.
	 */
	private class FirstSetModeThread extends Thread {
		public static final int STATUS_NOT_STARTED = 0;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_FINISHED = 2;

		public int status = STATUS_NOT_STARTED;

		private volatile int targetMode = MODE_NORMAL;
		private boolean mStop = false;

		@Override
		public void run() {
			while (!mStop) {
				if (shouldWaitOrder(ORDER_TYPE_SETMODE)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					continue;
				}
				if (mAM != null) {
					int prevMode = mAM.getMode();
					mAM.setMode(targetMode);
					mFirstSetModeDone = true;
					Log.d(TAG, "First setMode: prevMode:" + prevMode
							+ ", currMode:" + mAM.getMode());
				}
				jobFinished(ORDER_TYPE_SETMODE);
				break;
			}
			this.mStop = true;
			this.status = STATUS_FINISHED;
		}

		/**
		 * Starts the thread only if the order still requires waiting and the thread has never
		 * started. If nothing blocks the mode, the mode is set through setMode and the thread is
		 * marked finished without running.
		 */
		public void startThread(int targetMode) {
			if (shouldWaitOrder(ORDER_TYPE_SETMODE)) {
				if (status == STATUS_NOT_STARTED) {
					this.targetMode = targetMode;
					this.status = STATUS_RUNNING;
					this.mStop = false;
					try {
						this.start();
					} catch (Exception e) {
					}
				} else {
					Log.w(TAG,
							"FirstSetModeThread is already running or finished");
				}
			} else {
				setMode(targetMode);
				this.status = STATUS_FINISHED;
			}
		}

		/**
		 * Interrupts the sleep and waits up to 1 second for the loop to end.
		 */
		public void stopThread() {
			if (!mStop) {
				mStop = true;
				this.interrupt();
				try {
					this.join(1000);
				} catch (Exception e) {}
			}
		}

		public int getStatus() {
			return this.status;
		}
	}

	// ------------ Order section -------------
	class OrderEntry {
		public int type;
		public int order;
		public boolean finished;

		public OrderEntry(int t, int o) {
			type = t;
			order = o;
			finished = false;
		}
	};

	/**
	 * Both tables hold the same entry objects: mWaitTable is indexed by type, and mOrderTable is
	 * sorted by start position. Because the objects are shared, a finished flag or a renumbered
	 * order written through one table is seen through the other.
	 */
	private OrderEntry mOrderTable[] = new OrderEntry[ORDER_TYPE_COUNT];
	private OrderEntry mWaitTable[] = new OrderEntry[ORDER_TYPE_COUNT];
	private String[] mOrderTypeNames = {"AudioPlay", "AudioRecord", "SetMode"};

	/**
	 * While false, shouldWaitOrder never blocks and jobFinished records nothing.
	 */
	private boolean mEnableWaitOrder = false;

	private boolean mFirstSetModeDone = false;
	private FirstSetModeThread mModeSetter = new FirstSetModeThread();

	/**
	 * Each decimal digit of the configured order ranks one job: the ones digit ranks AudioPlay,
	 * the tens digit AudioRecord, the hundreds digit SetMode. For 213 the ranks are play 3, record
	 * 1 and set mode 2, so sorting gives record, set mode, play, renumbered 0, 1, 2. Equal digits
	 * keep their type order, because the object sort is stable.
	 */
	public void initOrderTable() {
		int order = SdkEnvironment.CONFIG.audioStartOrderMRP;
		if (order > 0) {
			int multiplier = 1;
			mEnableWaitOrder = true;
			for (int i = 0; i < ORDER_TYPE_COUNT; i++) {
				mOrderTable[i] = new OrderEntry(i, (order / multiplier) % 10);
				mWaitTable[i] = mOrderTable[i];
				multiplier *= 10;
			}
			Arrays.sort(mOrderTable, new Comparator<OrderEntry>() {
				@Override
				public int compare(OrderEntry lhs, OrderEntry rhs) {
					return lhs.order - rhs.order;
				}
			});
			String msg = "Start order: MRP=" + order + "; ";
			for (int i = 0; i < ORDER_TYPE_COUNT; i++) {
				mOrderTable[i].order = i; // renumber orders after sorting
				msg += "[" + i + "]-" + mOrderTypeNames[mOrderTable[i].type]
						+ ", ";
			}
			Log.d(TAG, msg);
		} else {
			mEnableWaitOrder = false;
		}
	}

	/**
	 * A job waits while the job just before it in start order has not finished; the first job
	 * never waits. In the 213 example, set mode (position 1) waits for record, and play (position
	 * 2) waits for set mode.
	 */
	public boolean shouldWaitOrder(int orderType) {
		boolean result = false;
		if (mEnableWaitOrder) {
			int currentOrder = mWaitTable[orderType].order;
			if (currentOrder != 0
					&& mOrderTable[currentOrder - 1].finished == false) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Marks the job finished, and logs the whole order only the first time.
	 */
	public void jobFinished(int orderType) {
		if (mEnableWaitOrder) {
			boolean prevFinish = mWaitTable[orderType].finished;
			mWaitTable[orderType].finished = true;
			if (prevFinish == false) {
				String msg = "Start order: ";
				for (int i = 0; i < ORDER_TYPE_COUNT; i++) {
					int t = mOrderTable[i].type;
					msg += mOrderTypeNames[t]
							+ (mWaitTable[t].finished ? "[finished],"
									: "[pending],");
				}
				Log.d(TAG, msg);
			}
		}
	}

	/**
	 * Sets the default call mode once the order allows it, unless that mode is already in effect.
	 */
	public void checkAndSetMode() {
		if (!isCallModeSet() && !shouldWaitOrder(ORDER_TYPE_SETMODE)) {
			setMode(getDefaultCallMode());
			jobFinished(ORDER_TYPE_SETMODE);
		}
	}

	// ------------ Set mode section --------------
	private void setMode(int mode) {
		// Goes to AudioManager directly unless the order still blocks or the first-set-mode thread
		// is running. Otherwise it starts that thread with this mode, or, if the thread was
		// already started, only updates its target so the latest request wins. The first direct
		// set also finishes the set-mode job.
		if (!shouldWaitOrder(ORDER_TYPE_SETMODE)
				&& mModeSetter.getStatus() != FirstSetModeThread.STATUS_RUNNING) {
			if (mAM != null) {
				int prevMode = mAM.getMode();
				mAM.setMode(mode);
				if (!mFirstSetModeDone) {
					mFirstSetModeDone = true;
					Log.d(TAG, "First setMode: prevMode:" + prevMode
							+ ", currMode:" + mAM.getMode());
					jobFinished(ORDER_TYPE_SETMODE);
				} else {
					Log.d(TAG, "setMode: prevMode:" + prevMode + ", currMode:"
							+ mAM.getMode());
				}
			}
		} else {
			if (mModeSetter.getStatus() == FirstSetModeThread.STATUS_NOT_STARTED) {
				Log.d(TAG, "First set mode thread started");
				mModeSetter.startThread(mode);
			} else {
				mModeSetter.targetMode = mode;
				Log.d(TAG, "set mode pended");
			}
		}
	}

	/**
	 * True only when the live mode equals the default call mode; false without an AudioManager.
	 */
	public boolean isCallModeSet() {
		return (mAM != null)
				&& (mAM.getMode() == getDefaultCallMode());
	}

	@TargetApi(value=11)
	public void switchToCallMode(boolean isInCallMode) {
		Log.d(TAG, "switch to call mode " + isInCallMode);
		if (isInCallMode) {
			setMode(getDefaultCallMode());
		} else {
			setMode(AudioManager.MODE_NORMAL);
		}
	}
	
	/**
	 * Skips the request and returns true while focus is already held. Otherwise it returns whether
	 * the platform granted focus, or false if there is no AudioManager. The held state changes
	 * only through the listener.
	 */
	public boolean requestAudioFocus(int streamType){
		boolean result = true;
		if(mAudioFocusStatus != AUDIOFOCUS_GAIN){
			int ret = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
			if(mAM != null){
				ret = mAM.requestAudioFocus(mOnAudioFocusChangeListener,
						streamType,
						AudioManager.AUDIOFOCUS_GAIN);
			}
			if(ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				result = false;
			}
		}
		return result;
	}
	
	public void abandonAudioFocus() {
		if(mAM != null){
			mAM.abandonAudioFocus(mOnAudioFocusChangeListener);
		}
	}
	
	/**
	 * Written by the focus listener on platform callbacks. Every gain kind becomes
	 * AUDIOFOCUS_GAIN, while losses keep their transient distinctions.
	 */
	int mAudioFocusStatus = AUDIOFOCUS_LOST;
	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
			new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					switch(focusChange) {
					case AudioManager.AUDIOFOCUS_GAIN:
							Log.d(TAG, "AUDIOFOCUS_GAIN");
							mAudioFocusStatus = AUDIOFOCUS_GAIN;
							break;
					case AudioManager.AUDIOFOCUS_LOSS:
							Log.d(TAG, "AUDIOFOCUS_LOSS");
							mAudioFocusStatus = AUDIOFOCUS_LOST;
							break;
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
							Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
							mAudioFocusStatus = AUDIOFOCUS_GAIN;
							break;
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
							Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
							mAudioFocusStatus = AUDIOFOCUS_GAIN;
							break;
					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
							Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
							mAudioFocusStatus = AUDIOFOCUS_GAIN;
							break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
							mAudioFocusStatus = AUDIOFOCUS_LOST_TRANSIENT;
							break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
							mAudioFocusStatus = AUDIOFOCUS_LOST_TRANSIENT_CAN_DUCK;
							break;
					default:
							Log.d(TAG, "UNKNOWN AUDIOFOCUS: " + focusChange);
					}
				}
			};
}
