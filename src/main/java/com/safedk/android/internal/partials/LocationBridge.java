/*
 * Static hooks for location use by an SDK. isLocationEnabled checks that SDK's "location" toggle,
 * and monitorLocationAccess only logs which SDK used which provider and method.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.SafeDK;
import com.safedk.android.utils.Logger;

public class LocationBridge {

    private static final String TAG = "SafeDKLocation";
    private static final String LOCATION_TOGGLE = "location";

    /**
     * False when the SDK's location toggle is deactivated; true otherwise, also before SafeDK
     * starts.
     */
    public static boolean isLocationEnabled(String sdkPackage) {
        SafeDK safeDK = SafeDK.getInstance();
        // The null check comes first, so getSdkToggles is called only once SafeDK exists.
        return safeDK == null || safeDK.getSdkToggles(sdkPackage).isToggleEnabled(LOCATION_TOGGLE);
    }

    public static void monitorLocationAccess(String sdkPackage, String provider, String method) {
        Logger.d(TAG, "location access by " + sdkPackage + ", provider: " + provider + ", method: " + method);
    }
}
