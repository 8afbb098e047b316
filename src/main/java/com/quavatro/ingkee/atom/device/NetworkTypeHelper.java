/*
 * Labels the active network from ConnectivityManager's NetworkInfo. A Wi-Fi network is recognised
 * by its connection type, and any other connected network is classified by its mobile subtype.
 * Three outcomes are kept apart: "UNKNOWN" when nothing is connected or the subtype is
 * unrecognised, and "" when permission to read the state is missing.
 */
package com.quavatro.ingkee.atom.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkTypeHelper {

    /**
     * "WIFI", "2G", "3G", "4G" or "5G" for the active network, "UNKNOWN" when nothing is connected
     * or the mobile type is not known, "" when the state can't be read.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated the same as having no active network.
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info == null || !info.isConnected()) {
                return "UNKNOWN";
            }
            // Only TYPE_WIFI is tested by type. Every other connected network falls through to the
            // subtype switch below.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            // Subtypes are grouped by generation, so LTE gives "4G". IWLAN is counted as 4G as
            // well.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                // The NETWORK_TYPE_ constants are compile-time ints inlined into this code, so the
                // NR case is also just an int comparison on older devices.
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "UNKNOWN";
            }
        } catch (SecurityException e) {
            return "";
        }
    }
}
