// Stand-in for Tencent MTA analytics' StatService (com.tencent.stat): nothing is reported.
package com.tencent.stat;

import android.content.Context;

public class StatService {
    /**
     * The event is dropped here, while MTA would upload it.
     */
    public static void trackCustomEvent(Context context, String event, String... args) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
