/*
 * Android service that drives a native layer through JniManager and a YYMedia instance. onCreate
 * creates a handler and starts ZygoteThread, which passes that handler to JniManager, sets the IM
 * proxy address, and creates and binds YYMedia; once YYMedia is bound, it starts native network
 * setup on its own thread. Start commands carry a MediaCmd under COMMAND and are dropped while
 * that thread is still alive. Messages reaching the handler become broadcasts, a call join or a
 * media connection, and onDestroy releases YYMedia on a new thread. mMedia is shared by the init
 * thread, the handler and the release thread.
 */
package com.velnovo.mediaservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lorlator.mobile.mediasdk.YYMedia;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class MediaService extends Service {
	private static final String TAG = "==VelnoVo.VoiceServer==";

	/**
	 * Action of the broadcasts sent by notifyEvent; the event code travels in the EVENT extra.
	 */
	public static final String EVENT_ACTION = "com.velnovo.m.event";

	public static final String EVENT = "event";
	/**
	 * Intent extra key under which onStartCommand expects a parcelable MediaCmd.
	 */
	public static final String COMMAND = "command";
	private final IBinder mBinder = new VBinder();
	private YYMedia mMedia = null;
	private Handler mHandler = null;
	private ZygoteThread zygoteThread;

	public class VBinder extends Binder {
		public MediaService getService() {
			return MediaService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "#service bind...");
		return mBinder;
	}

	public static String getVersion() {
		return "0.0.1";
	}

	class ZygoteThread extends Thread {
		public void run() {
			// The handler is set before getInstance and the native calls that follow.
			JniManager.setHandler(mHandler);
			JniManager.getInstance();
			initIMProxy();
			mMedia = new YYMedia(getApplicationContext());
			// connectProxy runs only from the bound callback, so network setup waits until YYMedia
			// reports that it is bound.
			mMedia.bind(new YYMedia.OnMediaServiceBoundListener() {

				@Override
				public void onMediaServiceBound() {
					Log.d(TAG, "try to connect proxy.");
					connectProxy();
				}
			});
			if (interrupted()) {
			}
		}

		private boolean initIMProxy() {
			String ipString = "203.0.113.10";
			Log.d(TAG, "setting IM proxy addr:" + ipString + ":110");
			try {
				// Pack the address bytes into an int, first byte lowest
				byte[] raw_ip = InetAddress.getByName(ipString).getAddress();
				// Packs the four address bytes into one int with the first byte lowest. Each mask
				// strips sign extension, e.g. a byte of -1 shifted by 8 gives 0xffffff00, and the
				// mask keeps only 0x0000ff00.
				int ip = (raw_ip[3] << 24) & 0xff000000;
				ip += (raw_ip[2] << 16) & 0x00ff0000;
				ip += (raw_ip[1] << 8) & 0x0000ff00;
				ip += (raw_ip[0]) & 0x000000ff;
				// 110 is below 32767, so it fits in a short unchanged.
				short port = Integer.valueOf(110).shortValue();
				JniManager.getInstance().nativeSetIMProxyAddr(ip, port);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		private void connectProxy() {
			// Network setup runs on its own named thread, so the callback that triggers it returns
			// without waiting.
			Thread mNetworkThread = new Thread(new Runnable() {
				@Override
				public void run() {
					JniManager.getInstance().nativeStartSetupNetworkEnv();
				}
			});
			mNetworkThread.setName("yysimclient_network");
			mNetworkThread.start();
		}

	}

	@Override
	public void onCreate() {
		Log.d(TAG, "#service create...");
		super.onCreate();
		mHandler = new MHandler(this);
		zygoteThread = new ZygoteThread();
		zygoteThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Commands that arrive while initialization is running are logged and dropped, not queued,
		// because mMedia is only assigned on that thread.
		if (zygoteThread.isAlive()) {
			Log.d(TAG, "#service not ready...");
		} else {
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null && bundle.containsKey(COMMAND)) {
					MediaCmd cmd = (MediaCmd) bundle.getParcelable(COMMAND);
					if (cmd != null) {
						// Type 1 registers the uid and type 2 starts a call to it; a uid of zero
						// or below, and any other type, are ignored.
						switch (cmd.type) {
						case 1: {
							int uid = cmd.uid;
							if (uid > 0) {
								registerIM(uid);
							}
						}
							break;
						case 2: {
							int call = cmd.uid;
							if (call > 0) {
								startCall(call);
							}
						}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		// START_STICKY asks for a restart after the process is killed, and that restart may
		// deliver a null intent, which is handled above.
		return Service.START_STICKY;
	}

	private void registerIM(int uid) {
		JniManager.getInstance().nativeRegisterIM(uid);
	}

	private void startCall(int uid) {
		JniManager.getInstance().nativeStartCall(0, uid);
	}

	private void joinCall(int type, int from, int to, int sid) {
		JniManager.getInstance().nativeJoinCall(type, from, to, sid);
	}

	/**
	 * Holds the service weakly; messages that arrive after it is collected are ignored.
	 */
	private static class MHandler extends Handler {
		private final WeakReference<MediaService> service;

		public MHandler(MediaService activity) {
			service = new WeakReference<MediaService>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaService base = service.get();
			if (base != null) {
				base.handleMessage(msg);
			}
		}
	}

	private void reGetChannel(ChannelMessage msg) {
		JniManager.getInstance().nativeRegetChannel(0, msg.mMid, msg.mUid,
				msg.mSid);
	}

	void handleMessage(Message msg) {
		switch (msg.what) {
		case EventHandler.IM_CONNECTED:
			Log.d(TAG, "proxy is connected");
			notifyEvent(EventHandler.IM_CONNECTED);
			break;
		case EventHandler.REGISTERED_IM:
			Log.d(TAG, "im is register");
			notifyEvent(EventHandler.REGISTERED_IM);
			break;
		// For type 0 the current media session is stopped before the new call is joined.
		case EventHandler.HAVE_CALL: {
			IMCall call = (IMCall) msg.obj;
			disconnectMedia(call.type);
			joinCall(call.type, call.from, call.to, call.sid);
		}
			break;
		// Media is configured and connected only once a channel is joined, using the
		// ChannelMessage the message carries.
		case EventHandler.CHANNEL_JOINED: {
			ChannelMessage cm = ((ChannelMessage) msg.obj);
			connectMedia(cm);
		}
			break;
		default:
			break;
		}
	}

	private void notifyEvent(int event) {
		Intent notify = new Intent(EVENT_ACTION);
		notify.putExtra(EVENT, event);
		sendBroadcast(notify);
	}

	/**
	 * Configures and starts YYMedia for a type-0 channel; other types and a null message do
	 * nothing. An exception during setup is printed, and the remaining setup steps are skipped.
	 */
	public void connectMedia(final ChannelMessage msg) {
		if (msg == null) {
			return;
		}
		int type = msg.mType;
		if (type == 0) {
			try {
				YYMedia.OnMediaConnectionStatusListener myinterface = new YYMedia.OnMediaConnectionStatusListener() {

					@Override
					public void onMediaConnectionStatusChange(
							int connectionStatus) {
						Log.e("yy-audio", "### demo connection status changed -> "
										+ connectionStatus);

						try {

							// Status codes are matched against fixed values: 901 or 902 starts
							// recording, 920 re-requests the channel for the same message, and the
							// other listed codes only log.
							if (901 == connectionStatus
									|| 902 == connectionStatus) {
								mMedia.startRecord();
								Log.e("mediastatus", "MEDIA_SERVER_CONNECTED");

							} else if (909 == connectionStatus) {
								Log.e("mediastatus", "MEDIA_PEER_CONNECTED");

							} else if (904 == connectionStatus) {
								Log.e("mediastatus",
										"MEDIA_SERVER_CONNECT_FAIL");

							} else if (910 == connectionStatus) {
								Log.e("mediastatus", "MEDIA_PEER_NOT_ALIVE");

							} else if (912 == connectionStatus) {
								Log.e("mediastatus",
										"MEDIA_RECORDER_DEVICE_ERROR");

							} else if (920 == connectionStatus) {
								Log.e("mediastatus", "MEDIA_REGET_MS_LIST");

								reGetChannel(msg);
							}

							else if (905 == connectionStatus) {
								Log.e("mediastatus", "MEDIA_P2P_CONNECTED");
							} else if (906 == connectionStatus) {
								Log.e("mediastatus", "MEDIA_P2P_DISCONNECTED");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};

				final YYMedia.OnSpeakerChangeListener mSpeakerChangeListener = new YYMedia.OnSpeakerChangeListener() {
					@Override
					public void onSpeakerChange(int[] list, int size) {
					}
				};

				mMedia.setLocalSpeakChangeListener(new YYMedia.LocalSpeakChangeListener() {

					@Override
					public void onLocalSpeakChange(final int speaking) {
						Log.i(TAG, "local speaking " + speaking);
					}
				});

				mMedia.setMediaReadyListener(myinterface);
				mMedia.setOnSpeakerChangeListener(mSpeakerChangeListener);

				// The message's session id is passed twice, along with its uid, cookie, timestamp
				// and server list.
				mMedia.prepare(msg.mUid, msg.mSid, msg.mSid, msg.mCookie,
						msg.mTimestamp, 220090707);
				mMedia.networkOP(305, msg.mServerList);
				mMedia.setConnectionNumber(1);
				mMedia.setLocalVadConfig(500, 160);
				mMedia.setVadConfig(160, 800);
				mMedia.enablePeerAliveCheck(true);

				mMedia.changeSpeakerType();
				mMedia.setBufferSize(120, 3000);
				mMedia.setJBMaxDelay(1000);
				mMedia.setJBMinDelay(80);
				int EFFECTTYPE = 0;
				boolean enable = true;
				float pitch;
				// With EFFECTTYPE fixed at 0, this picks pitch 0 and enable false, so the
				// sound-touch effect is turned off.
				switch (EFFECTTYPE) {
				case 0:
					pitch = 0;
					enable = false;
					break;

				case 1:
					pitch = 2;
					break;

				case 2:
					pitch = 7;
					break;

				case 3:
					pitch = -2;
					break;
				case 4:
					pitch = -9;
					break;

				case 5:
					pitch = 4;
					break;

				case 6:
					pitch = -3;
					break;
				case 7:
					pitch = -10;
					break;

				default:
					pitch = 0;
					enable = false;
					break;
				}
				if (null != mMedia) {
					mMedia.setSoundTouchEffect(enable, pitch);
				}
				boolean ISGROUPCALL = false;
				mMedia.setIsGroupCall(ISGROUPCALL);
				mMedia.enableCompactVoiceHeader(false);
				mMedia.enableAudioLoop(false);
				mMedia.enableYYCallAudioRS(false);
				mMedia.setIsCaller(false);
				mMedia.enableP2p(false, false);
				mMedia.muteMe(false);
				mMedia.startMedia();
				mMedia.connect();
				mMedia.enableAGC(true, 255);

				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.setSpeakerphoneOn(true);
				int iStream = AudioManager.STREAM_VOICE_CALL;
				int iDir = 0;
				// The music stream is set to half the voice-call stream's maximum by integer
				// division, e.g. a maximum of 5 gives 2; flags of 0 request no UI.
				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						am.getStreamMaxVolume(iStream) / 2, iDir);
				// Echo cancellation follows the speakerphone state as read back after turning it
				// on.
				boolean bSpeakerPhoneOn = am.isSpeakerphoneOn();
				Log.d(TAG, ">>>> enable AEC when speaker on: "
						+ bSpeakerPhoneOn);
				mMedia.enableAEC(bSpeakerPhoneOn);
				mMedia.changeSpeakerType();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Stops recording, disconnects and stops media only for type 0; other types leave the session
	 * running, and errors are printed.
	 */
	public void disconnectMedia(int type) {
		Log.v(TAG, "Enter disConnectMedia");
		if (type == 0) {
			try {
				if (mMedia != null) {
					mMedia.stopRecord();
					mMedia.disconnect();
					mMedia.stopMedia();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Disconnects before stopping recording and releasing, then clears mMedia so a later call here
	 * skips it; errors are printed.
	 */
	private void release() {
		try {
			if (null != mMedia) {
				mMedia.disconnect();
				Log.d(TAG, "[YYRecoder] yy client stopping audio service.");
				mMedia.stopRecord();
				mMedia.release();
				mMedia = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
        
		// Release runs on a new thread after super.onDestroy has returned.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				release();
			}
		}).start();
	}
}
