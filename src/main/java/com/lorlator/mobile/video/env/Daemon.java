package com.lorlator.mobile.video.env;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background thread, started on first use, for the SDK's delayed and periodic work.
 */
public final class Daemon {
    private static HandlerThread sThread;

    /**
     * Started on first call and never quit, so every caller gets the same looper.
     */
    public static synchronized Looper looper() {
        if (sThread == null) {
            sThread = new HandlerThread("yymedia-daemon");
            sThread.start();
        }
        // getLooper blocks until the new thread has prepared its looper, so this never returns
        // null.
        return sThread.getLooper();
    }
}
