/*
 * Gates one library's location calls behind LocationBridge.isLocationEnabled and reports accesses
 * through LocationBridge.monitorLocationAccess, using the same package key in every method.
 * Value-returning queries fall back to null or false when disabled. Update requests are dropped
 * silently, so this call registers no listener.
 */
package com.safedk.android.internal.partials;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.safedk.android.utils.Logger;

public class MintegralLocationBridge {
    /**
     * Reports only: it neither checks isLocationEnabled nor blocks the fix, so it runs whether or
     * not access is on. The location must be non-null, because getProvider is called on it.
     */
    public static void locationListenerOnLocationChanged(final Location location) {
        Logger.d("MintegralLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/MintegralLocationBridge;->locationListenerOnLocationChanged(Landroid/location/Location;)V");
        Logger.d("SafeDKLocation", "onLocationChanged (regular): " + location.getProvider());
        LocationBridge.monitorLocationAccess("com.mintegral.msdk", location.getProvider(), "onLocationChanged");
    }

    /**
     * The access is reported only when enabled, and before the real call; when disabled, this
     * returns null, the same as having no fix.
     */
    public static Location locationManagerGetLastKnownLocation(final LocationManager locationManager, final String provider) {
        Logger.d("MintegralLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/MintegralLocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;");

        if (LocationBridge.isLocationEnabled("com.mintegral.msdk")) {
            LocationBridge.monitorLocationAccess("com.mintegral.msdk", provider, "getLastKnownLocation");
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    /**
     * Returns false when disabled. The provider query is not reported to monitorLocationAccess on
     * either path.
     */
    public static boolean locationManagerIsProviderEnabled(final LocationManager locationManager, final String provider) {
        Logger.d("MintegralLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/MintegralLocationBridge;->locationManagerIsProviderEnabled(Landroid/location/LocationManager;Ljava/lang/String;)Z");
        if (LocationBridge.isLocationEnabled("com.mintegral.msdk")) {
            return locationManager.isProviderEnabled(provider);

        }
        return false;
    }

    /**
     * When disabled, nothing happens and nothing is thrown, so the caller cannot tell the request
     * was dropped.
     */
    public static void locationManagerRequestLocationUpdates(final LocationManager locationManager, final String provider, long minTime, float minDistance, final LocationListener locationListener) {
        Logger.d("MintegralLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/MintegralLocationBridge;->locationManagerRequestLocationUpdates(Landroid/location/LocationManager;Ljava/lang/String;JFLandroid/location/LocationListener;)V");
        if (LocationBridge.isLocationEnabled("com.mintegral.msdk"))
            locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
    }
}
