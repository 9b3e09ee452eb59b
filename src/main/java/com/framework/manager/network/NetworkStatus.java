/*
 * Answers questions about one NetworkInfo snapshot: whether it is connected, whether it is Wi-Fi
 * or mobile, and which generation of mobile data it carries. setNetworkInfo swaps the snapshot,
 * and every query reads the current one, so a null snapshot reads as no network. The Wi-Fi and
 * mobile checks both go through networkAvalible first, so a disconnected Wi-Fi or mobile entry
 * counts as neither.
 */
package com.framework.manager.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active network as NetworkStatusManager last read it.
 */
public class NetworkStatus {

    /** getNetworkType() of a Wi-Fi connection. */
    private static final int TYPE_WIFI = 999;

    /**
     * May be null; null and a NetworkInfo that is not connected are treated alike.
     */
    private NetworkInfo networkInfo;

    public NetworkStatus(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public boolean networkAvalible() {
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean checkIsWifi() {
        return networkAvalible() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean networkMobile() {
        return networkAvalible() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 999 for Wi-Fi, the TelephonyManager network type for mobile data, 0 otherwise.
     */
    public int getNetworkType() {
        if (checkIsWifi()) {
            return TYPE_WIFI;
        }
        // The subtype is one of TelephonyManager's NETWORK_TYPE values, for example
        // NETWORK_TYPE_LTE; a connection that is neither Wi-Fi nor mobile, such as Ethernet, gives
        // 0.
        return networkMobile() ? networkInfo.getSubtype() : 0;
    }

    /**
     * "WIFI", "2G", "3G", "4G" or "5G"; "MOBILE" for an unknown mobile type, "NONE" without network.
     */
    public String getNetworkTypeName() {
        if (checkIsWifi()) {
            return "WIFI";
        }
        if (!networkMobile()) {
            // A connected network that is neither mobile nor Wi-Fi reports its own type name
            // rather than a generation.
            return networkAvalible() ? networkInfo.getTypeName() : "NONE";
        }
        switch (networkInfo.getSubtype()) {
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
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Subtypes not listed above, NETWORK_TYPE_UNKNOWN included, fall back to the generic
            // label.
            default:
                return "MOBILE";
        }
    }
}
