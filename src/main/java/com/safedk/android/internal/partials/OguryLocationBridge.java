/*
 * Same gating as the other location bridges, but under its own package key: callbacks are
 * reported, getLastKnownLocation is reported and then forwarded or answered with null, and update
 * requests are forwarded only when access is on.
 */
package com.safedk.android.internal.partials;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.safedk.android.utils.Logger;

public class OguryLocationBridge {
    /**
     * Reports the provider whether or not access is on; a null location fails on getProvider.
     */
    public static void locationListenerOnLocationChanged(final Location location) {
        Logger.d("OguryLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/OguryLocationBridge;->locationListenerOnLocationChanged(Landroid/location/Location;)V");
        Logger.d("SafeDKLocation", "onLocationChanged (regular): " + location.getProvider());
        LocationBridge.monitorLocationAccess("io.presage", location.getProvider(), "onLocationChanged");
    }

    /**
     * Reporting happens only on the enabled path, before the real lookup; when disabled, the
     * result is null.
     */
    public static Location locationManagerGetLastKnownLocation(final LocationManager locationManager, final String provider) {
        Logger.d("OguryLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/OguryLocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;");

        if (LocationBridge.isLocationEnabled("io.presage")) {
            LocationBridge.monitorLocationAccess("io.presage", provider, "getLastKnownLocation");
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    /**
     * The Looper is passed through, so listener callbacks arrive on that looper's thread; when
     * disabled, the request is dropped without an error.
     */
    public static void locationManagerRequestLocationUpdates(final LocationManager locationManager, final String provider, long minTime, float minDistance, final LocationListener locationListener, final Looper looper) {
        Logger.d("OguryLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/OguryLocationBridge;->locationManagerRequestLocationUpdates(Landroid/location/LocationManager;Ljava/lang/String;JFLandroid/location/LocationListener;Landroid/os/Looper;)V");
        if (LocationBridge.isLocationEnabled("io.presage"))
            locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener, looper);
    }
}
