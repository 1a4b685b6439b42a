/*
 * Moves event callbacks onto one dedicated HandlerThread. sendMessage wraps a command number and
 * its arguments in a Message, a Messenger queues it to EventHandler, and handleMessage unpacks the
 * arguments for that command and calls the matching listener. Listeners are volatile fields that
 * any thread may set, and each case reads its field once into a local, so a listener cleared at
 * the same moment is either called in full or skipped. The constructor starts the thread, and
 * shutdown stops the looper, waits for the thread and clears every listener, after which
 * sendMessage refuses new commands.
 */
package com.lorlator.mobile.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorlator.mobile.util.Log;

public class MediaMessageHandler
{
  public static final boolean Debug = false;
  /**
   * These are the command numbers for sendMessage, and each must match a case in
   * EventHandler.handleMessage, which fixes the argument layout; for example 2 and 9 expect an
   * int[] of uids followed by an Integer count.
   */
  public static final int MSG_OF_CALLER_FEE_USEOUT_LISTENER = 10;
  public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART = 6;
  public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP = 7;
  public static final int MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER = 3;
  public static final int MSG_OF_LOCAL_SPEAK_VOL_LISTENER = 4;
  public static final int MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER = 1;
  public static final int MSG_OF_RINGTONE_COMPLETION_LISTENER = 5;
  public static final int MSG_OF_SPEAKER_CHANGE_LISTENER = 2;
  public static final int MSG_OF_STAT_EVENT_LISTENER = 8;
  public static final int MSG_OF_VOICE_DETECT_LISTENER = 9;
  private static final String TAG = "MediaMessageHandler";
  private Handler mEventHandler = null;
  private HandlerThread mEventHandlerThread = null;
  private Messenger mMessager = null;
  private volatile YYMedia.CallerFeeUseoutListener mCallerFeeUseoutListener = null;
  private volatile YYMedia.onKaraokePlayerStatusListener mKaraokePlayerStatusListener = null;
  private volatile YYMedia.LocalSpeakChangeListener mLocalSpeakChangeListener = null;
  private volatile YYMedia.LocalSpeakVolListener mLocalSpeakVolListener = null;
  private volatile YYMedia.OnMediaConnectionStatusListener mMediaConnectionStatusListener = null;
  private volatile YYMedia.onRingtoneCompletionListener mRingtoneCompletingListener = null;
  /**
   * Set only by shutdown and read by sendMessage without a lock; being volatile makes the change
   * visible to threads that send.
   */
  private volatile boolean mShuteddown = false;
  private volatile YYMedia.OnSpeakerChangeListener mOnSpeakerChangeListener = null;
  private volatile YYMedia.StatEventListener mStatEventListener = null;
  private volatile YYMedia.VoiceDetectListener mVoiceDetectListener = null;
  
  /**
   * The thread is started before getLooper is called, because getLooper gives a looper only for a
   * started thread, and the Messenger wrapping the handler queues each send onto that looper.
   */
  MediaMessageHandler()
  {
    this.mShuteddown = false;
    this.mEventHandlerThread = new HandlerThread("YYMedia Handler Thread");
    this.mEventHandlerThread.start();
    this.mEventHandler = new EventHandler(this.mEventHandlerThread.getLooper());
    this.mMessager = new Messenger(this.mEventHandler);
  }
  
  /**
   * The body is empty, so debug strings passed here are built but never written; in handleMessage
   * only command 10 and unrecognized commands reach the log.
   */
  private void logd(String msg) {}
  
  /**
   * Masking to 32 bits makes a negative int print as unsigned, so -1 becomes 4294967295.
   */
  private static long toUnsigned(int data)
  {
    return 0xFFFFFFFFL & data;
  }
  
  // Joins the first arrSize entries (bounded by the array length) as unsigned values
  private static String intArr2Str(int[] arr, int arrSize)
  {
    String rt = "";
    // Takes the smaller of arrSize and arr.length, so an array of 3 with arrSize 5 gives 3
    // entries, a negative arrSize gives an empty string, and a trailing comma is always left.
    int size = arr.length > arrSize ? arrSize : arr.length;
    for (int i = 0; i < size; i++) {
      rt = rt + toUnsigned(arr[i]) + ",";
    }
    return rt;
  }
  
  /**
   * Returns false when shutdown has run; otherwise the varargs array becomes msg.obj. Callers must
   * therefore pass values in the order the matching case reads them, with numbers boxed as
   * Integer, or Float for command 8. A RemoteException is logged and the method still returns
   * true.
   */
  public boolean sendMessage(int cmd, Object... args)
  {
	boolean rt = true;
    if (this.mShuteddown)
    {
      Log.e("MediaMessageHandler", "already shuted down");
      rt = false;
    }
    else
    {
      // The target is left null; Messenger.send delivers the message to mEventHandler on its
      // thread.
      Message msg = Message.obtain(null, cmd, args);
      try
      {
        this.mMessager.send(msg);
      }
      catch (RemoteException e)
      {
        Log.e("MediaMessageHandler", String.format("send event failed, cmd=%d, args=%s", new Object[] { Integer.valueOf(cmd), args }));
        e.printStackTrace();
        return true;
      }
    }
    return rt;
  }
  
  void setCallerFeeUseoutListener(YYMedia.CallerFeeUseoutListener listener)
  {
    this.mCallerFeeUseoutListener = listener;
  }
  
  void setKaraokePlayerStatusListener(YYMedia.onKaraokePlayerStatusListener listener)
  {
    this.mKaraokePlayerStatusListener = listener;
  }
  
  void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener)
  {
    this.mLocalSpeakChangeListener = listener;
  }
  
  void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener)
  {
    this.mLocalSpeakVolListener = listener;
  }
  
  void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener)
  {
    this.mMediaConnectionStatusListener = listener;
  }
  
  void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener)
  {
    this.mOnSpeakerChangeListener = listener;
  }
  
  void setRingtoneCompletingListener(YYMedia.onRingtoneCompletionListener listener)
  {
    this.mRingtoneCompletingListener = listener;
  }
  
  void setStatEventListener(YYMedia.StatEventListener listener)
  {
    this.mStatEventListener = listener;
  }
  
  void setVoiceDetectListener(YYMedia.VoiceDetectListener listener)
  {
    this.mVoiceDetectListener = listener;
  }
  
  /**
   * A second call does nothing. The flag is set first so that new sends are refused, quit discards
   * messages still queued, and join waits for the thread to end. Unless the wait is interrupted,
   * no callback runs after the listeners below are nulled.
   */
  public void shutdown()
  {
    if (this.mShuteddown) {
		;
	}
    else {  
    	logd("shutdown +");
    	this.mShuteddown = true;
    	this.mEventHandlerThread.quit();
    	try {
    		this.mEventHandlerThread.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	setMediaReadyListener(null);
    	setOnSpeakerChangeListener(null);
    	setLocalSpeakChangeListener(null);
    	setLocalSpeakVolListener(null);
    	setRingtoneCompletingListener(null);
    	setKaraokePlayerStatusListener(null);
    	setStatEventListener(null);
    	setVoiceDetectListener(null);
    	setCallerFeeUseoutListener(null);

    	logd("shutdown -");
    }
  }
  
  /**
   * Runs on mEventHandlerThread, so every listener callback is made on that thread.
   */
  private class EventHandler extends Handler
  {
    EventHandler(Looper looper)
    {
      super(looper);
    }
    
    public void handleMessage(Message msg)
    {
      int cmd = msg.what;
      // Every command needs obj to be an Object[], including 5, which reads no arguments, because
      // the cast happens before the switch; sendMessage supplies its varargs array here.
      Object[] args = (Object[])msg.obj;
      switch (cmd)
      {
      case 1:
    	  {
    		  // Unboxing requires args[0] to be a non-null Integer, otherwise the exception is
    		  // thrown on the handler thread.
    		  int connStatus = (Integer)args[0];
              logd("MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER connStatus:" + connStatus);
              YYMedia.OnMediaConnectionStatusListener listener = mMediaConnectionStatusListener;
              if (listener != null)
                  listener.onMediaConnectionStatusChange(connStatus);
              break;
    	  }
      case 2:
    	  {
    		  // The count travels separately from the array and both reach the listener exactly as
    		  // sent; only the debug string limits the count to the array length.
    		  int[] uids = (int[])args[0];
    		  int uidCount = (Integer)args[1];
    		  logd("MSG_OF_SPEAKER_CHANGE_LISTENER uids:" + MediaMessageHandler.intArr2Str(uids, uidCount));
    		  YYMedia.OnSpeakerChangeListener listener = mOnSpeakerChangeListener;
    		  if (listener != null)
    			  listener.onSpeakerChange(uids, uidCount);
    		  break;
    	  }
      case 3:
    	  {
    		  int speaking = (Integer)args[0];
    		  logd("MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER  speaking:" + speaking);
    		  YYMedia.LocalSpeakChangeListener listener = mLocalSpeakChangeListener;
    		  if (listener != null)
    			  listener.onLocalSpeakChange(speaking);
    		  break;
    	  }
      case 4:
    	  {
    		  int vol = (Integer)args[0];
    		  logd("MSG_OF_LOCAL_SPEAK_VOL_LISTENER  vol:" + vol);
    		  YYMedia.LocalSpeakVolListener listener = mLocalSpeakVolListener;
    		  if (listener != null)
    			  listener.onLocalSpeakVol(vol);
    		  break;
    	  }
      case 5:
    	  {
    		  logd("MSG_OF_RINGTONE_COMPLETION_LISTENER");
    		  YYMedia.onRingtoneCompletionListener listener = mRingtoneCompletingListener;
    		  if (listener != null)
    			  listener.onCompletion();
    		  break;
    	  }
      case 6:
    	  {
    		  int fileLengthInMs = (Integer)args[0];
    		  logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART fileLengthInMs:" + fileLengthInMs);
    		  YYMedia.onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
    		  if (listener != null)
    			  listener.onStart(fileLengthInMs);
    		  break;
    	  }
      case 7:
    	  {
    		  int stopReason = (Integer)args[0];
    		  logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP reason:" + stopReason);
    		  YYMedia.onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
    		  if (listener != null)
    			  listener.onStop(stopReason);
    		  break;
    	  }
      case 8:
    	  {
    		  // The timestamp is taken when the handler thread processes the message, not when it
    		  // was sent, so time spent in the queue is included.
    		  YYMedia.StatEvent evt = new YYMedia.StatEvent();
    		  evt.time = System.currentTimeMillis();
    		  evt.type = (Integer)args[0];
    		  // args[1] must be a Float, because a boxed Double fails this cast.
    		  evt.value = (Float)args[1];
    		  logd("MSG_OF_STAT_EVENT_LISTENER time:" + evt.time + 
    				  " type:" + evt.type + 
    				  " value:" + evt.value);
    		  YYMedia.StatEventListener listener = mStatEventListener;
    		  if (listener != null)
    			  listener.onStatEvent(evt);
    		  break;
    	  }
      case 9:
    	  {
    		  int[] uids = (int[])args[0];
    		  int uidCount = (Integer)args[1];
    		  YYMedia.VoiceDetectListener listener = mVoiceDetectListener;
    		  logd("MSG_OF_VOICE_DETECT_LISTENER:" + MediaMessageHandler.intArr2Str(uids, uidCount));
    		  if (listener != null)
    			  listener.onVoiceDetect(uids, uidCount);
    		  break;
    	  }
      case 10:
    	  {
    		  // args[0] is read as uid and args[1] as sid, and both must be Integer.
    		  int uid = (Integer)args[0];
    		  int sid = (Integer)args[1];
    		  Log.d("MediaMessageHandler", "MSG_OF_CALLER_FEE_USEOUT_LISTENER,uid:" + uid + ",sid:" + sid);
    		  YYMedia.CallerFeeUseoutListener listener = mCallerFeeUseoutListener;
    		  if (listener != null)
    			  listener.onCallerFeeUseout(uid, sid);
    		  break;
    	  }
      // An unknown command number is logged and dropped, and no listener is called.
      default: 
        Log.e("MediaMessageHandler", "unrecognized cmd=" + cmd);
        break;
      }
      // The base Handler.handleMessage does nothing, so this call does not change delivery.
      super.handleMessage(msg);
    }
  }
}
