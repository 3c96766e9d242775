package com.safedk.android.analytics;

/**
 * Holds the device's current network technology and roaming state, which
 * NetworkStateBroadcastReceiver pushes and crash reports read.
 */
public class NetworkStateManager {

    public enum NetworkTechnologyType {
        Unknown, Wifi, Bluetooth, Cellular_Unknown, Cellular_2G, Cellular_3G, Cellular_4G
    }

    private static volatile NetworkTechnologyType networkTechnologyType = NetworkTechnologyType.Unknown;
    private static volatile boolean isRoaming = false;

    public static void setNetworkTechnologyType(NetworkTechnologyType type) {
        networkTechnologyType = type;
    }

    public static void setRoaming(boolean isRoaming) {
        NetworkStateManager.isRoaming = isRoaming;
    }

    public static NetworkTechnologyType getNetworkTechnologyType() {
        return networkTechnologyType;
    }
}
