/*
 * Location wrapper for another package key: callbacks are reported unconditionally, while provider
 * selection and update requests are forwarded only when LocationBridge.isLocationEnabled allows
 * it.
 */
package com.safedk.android.internal.partials;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.safedk.android.utils.Logger;

public class SmaatoSOMASDKLocationBridge {
    /**
     * Always reports the callback's provider, with no enabled check, and requires a non-null
     * location.
     */
    public static void locationListenerOnLocationChanged(final Location location) {
        Logger.d("SmaatoSOMASDKLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/SmaatoSOMASDKLocationBridge;->locationListenerOnLocationChanged(Landroid/location/Location;)V");
        Logger.d("SafeDKLocation", "onLocationChanged (regular): " + location.getProvider());
        LocationBridge.monitorLocationAccess("com.smaato", location.getProvider(), "onLocationChanged");
    }

    /**
     * The disabled fallback is an empty string. On the enabled path, getBestProvider itself can
     * return null when no provider matches, so callers still need that check.
     */
    public static String locationManagerGetBestProvider(final LocationManager locationManager, final Criteria criteria, final boolean enabledOnly) {
        Logger.d("SmaatoSOMASDKLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/SmaatoSOMASDKLocationBridge;->locationManagerGetBestProvider(Landroid/location/LocationManager;Landroid/location/Criteria;Z)Ljava/lang/String;");

        if (LocationBridge.isLocationEnabled("com.smaato"))
            return locationManager.getBestProvider(criteria, enabledOnly);

        return new String();
    }

    /**
     * Unlike getLastKnownLocation in the other bridges, the request is not reported to
     * monitorLocationAccess, and it is dropped silently when disabled.
     */
    public static void locationManagerRequestLocationUpdates(final LocationManager locationManager, final String provider, long minTime, float minDistance, final LocationListener locationListener) {
        Logger.d("SmaatoSOMASDKLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/SmaatoSOMASDKLocationBridge;->locationManagerRequestLocationUpdates(Landroid/location/LocationManager;Ljava/lang/String;JFLandroid/location/LocationListener;)V");
        if (LocationBridge.isLocationEnabled("com.smaato"))
            locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
    }
}
