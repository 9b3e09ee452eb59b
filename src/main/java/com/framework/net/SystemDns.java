/*
 * Resolves through OkHttp's Dns.SYSTEM but turns a SecurityException whose message mentions
 * permission into UnknownHostException, so OkHttp treats it as a resolution failure. Other
 * SecurityExceptions propagate, and the holder class yields one lazily created instance.
 */
package com.framework.net;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public class SystemDns implements Dns {
    public static SystemDns getInstance(){
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        static final SystemDns instance = new SystemDns();
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        try {
            return Dns.SYSTEM.lookup(host);
        } catch (SecurityException ex) {
            String msg = ex.getMessage();
            if (!TextUtils.isEmpty(msg) && msg.toLowerCase().contains("permission")) {
                throw new UnknownHostException(msg);
            } else {
                throw ex;
            }
        }
    }
}
