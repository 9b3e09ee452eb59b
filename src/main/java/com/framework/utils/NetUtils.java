package com.framework.utils;

import android.net.Uri;

import java.net.InetAddress;

public class NetUtils {

    /** The IP address a URL's host resolves to, or "". */
    public static String getInetAddressByUrl(String url) {
        // Uri.parse does not validate, so text without a scheme or host gives a null host, and the
        // result is "".
        String host = url == null ? null : Uri.parse(url).getHost();
        return getInetAddress(host);
    }

    /** The IP address a host name resolves to, or "". */
    public static String getInetAddress(String host) {
        if (host == null || host.length() == 0) {
            return "";
        }
        try {
            // Resolves over the network and blocks, so call it off the main thread. When a host
            // has several addresses, only the first is returned.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
