package com.safedk.android.internal.partials;

import com.safedk.android.SafeDK;

public class FilesBridge {

    private static final String FILES_TOGGLE = "files";

    /**
     * False when the SDK's files toggle is deactivated; true otherwise, also before SafeDK starts.
     */
    public static boolean isFilesEnabled(String sdkPackage) {
        SafeDK safeDK = SafeDK.getInstance();
        return safeDK == null || safeDK.getSdkToggles(sdkPackage).isToggleEnabled(FILES_TOGGLE);
    }
}
