/*
 * Holds four audio switches as static volatile fields, each written by its own setter, so a value
 * set on one thread is seen by any thread that reads it next. The routing mode is stored exactly
 * as given, with no range check.
 */
package com.lorlator.mobile.audio.cap;

/**
 * Audio processing switches set through YYMediaInterface.
 */
public final class AudioProcessConfig {
    public static volatile int aecmRoutingMode = 0;
    public static volatile boolean aecmEnabled = false;
    public static volatile boolean nearendAudioProcessingEnabled = false;
    public static volatile boolean agcEnabled = false;

    public static void setAecmRoutingMode(int mode) {
        aecmRoutingMode = mode;
    }

    public static void enableAecm(boolean enable) {
        aecmEnabled = enable;
    }

    public static void enableNearendAudioProcessing(boolean enable) {
        nearendAudioProcessingEnabled = enable;
    }

    public static void enableAGC(boolean enable) {
        agcEnabled = enable;
    }
}
