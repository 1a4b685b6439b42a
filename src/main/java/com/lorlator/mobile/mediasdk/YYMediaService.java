/*
 * Android Service that clients bind to; onBind hands out a LocalBinder whose getService returns
 * this instance. Callers then promote or demote the service with startServiceForeground and
 * stopServiceForeground, and an AtomicBoolean records whether that path made it foreground. On
 * platforms below JELLY_BEAN_MR2, onCreate instead looks up startForeground, stopForeground or
 * setForeground by reflection. It then starts the foreground state with a blank notification under
 * id 1024.
 */
package com.lorlator.mobile.mediasdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorlator.mobile.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * yy-biz foreground service
 *
 */
public class YYMediaService extends Service {

    private static final String TAG = "yy-media";

    /**
     * Local Interface
     *
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        YYMediaService getService() {
            return YYMediaService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     *
     * @see Service#onCreate()
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This reflective path does not set isStartForeground, so stopServiceForeground and
        // onDestroy leave a foreground state started here in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            initForeground();
            startForegroundCompat();
        }
        Log.i(TAG, "[YYMediaService]created.");
    }

    /*
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "[YYMediaService]destroying..");
        super.onDestroy();

        stopServiceForeground();

        Log.i(TAG, "[YYMediaService]destroyed.");
    }

    /**
     * Start Foreground
     * @param id
     * @param notification
     */
    public void startServiceForeground(int id, Notification notification) {
        // Any earlier foreground state is dropped first, so the flag matches reality. A null
        // notification then leaves the service in the background.
        stopServiceForeground();
        if (notification == null)
            return;
        startForeground(id, notification);
        isStartForeground.set(true);
    }

    /**
     * Stop Foreground
     */
    public void stopServiceForeground() {
        // The flag guard makes repeated calls cheap no-ops. stopForeground(true) also removes the
        // notification.
        if (!isStartForeground.get())
            return;
        stopForeground(true);
        isStartForeground.set(false);
    }

    /*
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "[YYMediaService]on bind by yymedia client.");
        return mBinder;
    }

    // ----------------------------------------------------------------------
    // This is a helper class that implements the method
    // signatures of the new apis startForeground() / stopForeground() with
    // reflection.
    // ----------------------------------------------------------------------
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;

    private static final Class<?>[] mSetForegroundSignature = new Class<?>[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class<?>[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class<?>[] {
        boolean.class};

    /**
     * Set only after startForeground succeeds and cleared in stopServiceForeground; it is atomic
     * so calls from different threads see one value.
     */
    private AtomicBoolean isStartForeground = new AtomicBoolean(false);

    /**
     * Argument arrays are reused and overwritten on every call rather than allocated each time.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    protected void startForegroundCompat() {
        // This prefers the startForeground method found by reflection; when it was not found, it
        // falls back to setForeground(true).
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(1024);
            mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    protected void stopForegroundCompat() {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        } else {
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    private void initForeground() {
        try {
            // getClass().getMethod finds public methods, including inherited ones, on the runtime
            // class. If either lookup fails, both fields are reset to null and setForeground is
            // tried.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            Log.e("yy-biz", "", e);
            try {
                mSetForeground = getClass().getMethod("setForeground",
                        mSetForegroundSignature);
            } catch (NoSuchMethodException e2) {
                // Should not happen.
                Log.e("yy-biz", "", e2);
            }
        }
    }

    /**
     * Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException and are
     * logged and swallowed, so callers never see them.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.e("yy-biz", "invokeMethod", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.e("yy-biz", "invokeMethod", e);
        }
    }
}
