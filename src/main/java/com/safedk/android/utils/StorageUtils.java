/*
 * Storage and memory helpers. The prefs hooks only log the length of the text read or written,
 * counting null as 0. getAvailableStorage returns the usable bytes on the volume that holds the
 * app's files directory, and it needs SafeDK started. isLowMemory asks ActivityManager whether the
 * system considers memory low.
 */
package com.safedk.android.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.safedk.android.SafeDK;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    public static void onPrefsRead(String s) {
        Logger.d(TAG, "prefs read, length: " + (s == null ? 0 : s.length()));
    }

    public static void onPrefsWrite(String s) {
        Logger.d(TAG, "prefs written, length: " + (s == null ? 0 : s.length()));
    }

    public static long getAvailableStorage() {
        return SafeDK.getInstance().getContext().getFilesDir().getUsableSpace();
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
