/*
 * Maps the active network reported by ConnectivityManager to a fixed string.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connection type that waterfall rules are chosen by: "wifi", "cellular", "ethernet",
 * "other", or "none" when offline.
 */
class Connectivity {
    static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give "none", and so does a
        // network that exists but is not connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "none";
        }
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            // Any other type, such as Bluetooth or VPN, gives "other".
            default:
                return "other";
        }
    }
}
