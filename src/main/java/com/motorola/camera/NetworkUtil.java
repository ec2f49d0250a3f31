/*
 * Classifies the active network through ConnectivityManager. It reports none when no active
 * network is connected, otherwise mobile, Wi-Fi or unknown for other transports, and it reports
 * the mobile subtype. Each public call fetches the active network info afresh, and every private
 * predicate treats a null info as disconnected.
 */
package com.motorola.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;
    public static final int NETWORK_TYPE_NONE = 3;

    public @interface NetworkType {
    }

    public static boolean isInternetConnected() {
       // A connection over any transport counts.
       return isInternetConnected(getActiveNetworkInfo());
    }

    public static boolean isMobileDataConnected() {
        return isMobileDataConnected(getActiveNetworkInfo());
    }

    private static boolean isInternetConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    private static boolean isMobileDataConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static boolean isWiFiDataConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager)
                CameraApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, which each predicate handles.
        return cm.getActiveNetworkInfo();
    }

    public static int getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // The connectivity check runs first, so the mobile and Wi-Fi checks only see connected
        // networks. For example, connected ethernet falls through to NETWORK_TYPE_UNKNOWN.
        if (!isInternetConnected(networkInfo)) {
            return NETWORK_TYPE_NONE;
        } else if (isMobileDataConnected(networkInfo)) {
            return NETWORK_TYPE_MOBILE;
        } else if (isWiFiDataConnected(networkInfo)) {
            return NETWORK_TYPE_WIFI;
        } else {
            return NETWORK_TYPE_UNKNOWN;
        }
    }

    public static int getNetworkSubtype() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // A subtype is read only for connected mobile data. Wi-Fi, no network or other types give
        // TelephonyManager's unknown value.
        if (isMobileDataConnected(networkInfo)) {
            return networkInfo.getSubtype();
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
}
