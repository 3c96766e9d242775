/*
 * Classifies the device's active connection as Wi-Fi, Bluetooth, a cellular generation or unknown,
 * and stores the result in NetworkStateManager's static state. The constructor classifies once so
 * a value exists before any broadcast arrives, and onReceive reclassifies on each broadcast.
 * resolveNetworkType reads the active network from ConnectivityManager, records roaming as a side
 * effect, and hands mobile networks to resolveCellularType for the 2G/3G/4G mapping.
 */
package com.safedk.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.utils.Logger;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateBroadcastReceiver";

    /**
     * Only sets the initial value; registering for broadcasts is left to the caller.
     */
    public NetworkStateBroadcastReceiver(final Context context) {

        NetworkStateManager.setNetworkTechnologyType(resolveNetworkType(context));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Serializes overlapping onReceive calls on the same instance; the constructor's call is
        // outside this lock.
        synchronized (this) {
            NetworkStateManager.setNetworkTechnologyType(resolveNetworkType(context));
        }
    }

    /**
     * Returns Unknown when there is no active network, it is not connected, or its type is not
     * mobile, Wi-Fi or Bluetooth, for example Ethernet.
     */
    private NetworkStateManager.NetworkTechnologyType resolveNetworkType(final Context context) {
        NetworkInfo currentNetworkInfo;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (final Exception e) {
            // A failed service lookup returns Unknown silently, without logging or a crash report.
            return NetworkStateManager.NetworkTechnologyType.Unknown;
        }

        try {
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                // Roaming is recorded before the type switch, so it is updated even when the
                // result falls through to Unknown.
                NetworkStateManager.setRoaming(currentNetworkInfo.isRoaming());

                switch (currentNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        return resolveCellularType(currentNetworkInfo);

                    case ConnectivityManager.TYPE_WIFI:
                        return NetworkStateManager.NetworkTechnologyType.Wifi;

                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return NetworkStateManager.NetworkTechnologyType.Bluetooth;
                }

            }
        } catch (final Throwable e) {
            Logger.d(TAG, "failed to get current network state");
            new CrashReporter().reportCaughtException(e);
        }

        return NetworkStateManager.NetworkTechnologyType.Unknown;
    }

    /**
     * Starts from Cellular_Unknown, so unlisted subtypes and caught errors still report a cellular
     * connection rather than plain Unknown; for example NETWORK_TYPE_HSPAP yields Cellular_3G.
     */
    private NetworkStateManager.NetworkTechnologyType resolveCellularType(final NetworkInfo networkInfo) {
        NetworkStateManager.NetworkTechnologyType networkType = NetworkStateManager.NetworkTechnologyType.Cellular_Unknown;
        try {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkType = NetworkStateManager.NetworkTechnologyType.Cellular_2G;
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkType = NetworkStateManager.NetworkTechnologyType.Cellular_3G;
                    break;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = NetworkStateManager.NetworkTechnologyType.Cellular_2G;
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = NetworkStateManager.NetworkTechnologyType.Cellular_4G;
                    break;

                // Leaves networkType at Cellular_Unknown.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
            }
        } catch(final Throwable e) {
            new CrashReporter().reportCaughtException(e);
        }
        return networkType;
    }
}
