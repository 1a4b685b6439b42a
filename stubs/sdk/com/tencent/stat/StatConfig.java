// Stand-in for Tencent MTA analytics' StatConfig (com.tencent.stat): nothing is reported.
package com.tencent.stat;

public class StatConfig {
    public static void setDebugEnable(boolean enable) {
    }

    /**
     * Ignored here, while MTA would report uncaught crashes.
     */
    public static void setAutoExceptionCaught(boolean enable) {
    }
}
