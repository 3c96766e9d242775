/*
 * Time and logging helpers. toSeconds and toTimestamp both turn milliseconds into whole seconds,
 * and log forwards to Logger.d.
 */
package com.safedk.android.utils;

public class DebugLogger {

    private static final String TAG = "DebugLogger";

    public static void log(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static long toSeconds(long ms) {
        return ms / 1000;
    }

    public static long toTimestamp(long ms) {
        return ms / 1000;
    }

    /**
     * Seconds at the start of the current minute.
     */
    public static long currentTimestamp() {
        // Integer division drops the partial minute before scaling back up: 1700000059000 ms /
        // 60000 = 28333334, and 28333334 * 60 = 1700000040.
        return System.currentTimeMillis() / 60000 * 60;
    }
}
