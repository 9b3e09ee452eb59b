/*
 * Resolves hosts for OkHttp from a switchable source: the system resolver or one of two HTTP DNS
 * loaders in HttpDnsResolver, falling back to the system resolver when a loader fails. Results are
 * cached per host in a static map guarded by a lock. Invalid entries are dropped on lookup, and
 * the whole cache is cleared whenever the source changes. One process-wide instance comes from
 * getInstance.
 */
package com.framework.net;

import android.text.TextUtils;

import common.log.Logger2;

import com.framework.models.DnsResult;
import com.framework.models.DnsType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Dns;

public class SwitchableDns implements Dns {
    private static SwitchableDns instance;
    private DnsType dnsType = DnsType.LocalDns;

    private static final Dns systemDns = Dns.SYSTEM;
    /**
     * Only results without an error are stored, so failed resolutions are retried on the next
     * lookup.
     */
    private static Map<String, DnsResult> serverModelCache = new HashMap<String, DnsResult>();
    private static Lock cacheLock = new ReentrantLock();

    private SwitchableDns() {
    }

    public static SwitchableDns getInstance() {
        synchronized (SwitchableDns.class) {
            if (instance == null) {
                instance = new SwitchableDns();
            }
        }
        return instance;
    }

    private void clearCache() {
        cacheLock.lock();
        try {
            serverModelCache.clear();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Cycles LocalDns to TXDns to ALDns and back to LocalDns. It clears the cache so that the next
     * lookup resolves again through the new source.
     */
    public void changeDns() {
        if (dnsType == DnsType.LocalDns) {
            dnsType = DnsType.TXDns;
        } else if (dnsType == DnsType.TXDns) {
            dnsType = DnsType.ALDns;
        } else if (dnsType == DnsType.ALDns) {
            dnsType = DnsType.LocalDns;
        }

        clearCache();
    }

    /**
     * Returns null when the host is not cached. The entry may be one that lookup would discard as
     * invalid.
     */
    public DnsResult getDnsServerModel(String host) {
        return serverModelCache.get(host);
    }

    public DnsType getDnsType() {
        return dnsType;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        DnsResult model = lookupCachedModel(host);
        List<InetAddress> result = model.getDnsAddress();
        String ips = joinAddresses(result);
        Logger2.d("dns_type=%s, dns ips=%s", model.getDnsType(), ips);
        return result;
    }

    private String joinAddresses(List<InetAddress> result) {
        StringBuilder sb = new StringBuilder();
        if (result != null) {
            for (InetAddress address : result) {
                sb.append(address.getHostAddress());
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the cycling variant, picking the current type is a no-op and keeps the cache.
     */
    public void changeDns(DnsType dnsType) {
        if (dnsType != this.dnsType) {
            this.dnsType = dnsType;
            clearCache();
        }
    }

    /**
     * The lock is held through the whole resolution, including network loads, so concurrent
     * lookups run one at a time. A valid cached entry is returned directly; an invalid one is
     * removed and the host is re-resolved.
     */
    private DnsResult lookupCachedModel(String host) throws UnknownHostException {
        cacheLock.lock();

        DnsResult result = null;
        try {
            result = serverModelCache.get(host);
            if (result != null) {
                if (result.isValid()) {
                    return result;
                } else {
                    serverModelCache.remove(host);
                }
            }

            result = resolveModel(host);
            if(result != null && !result.error()){
                serverModelCache.put(host, result);
            }
            return result;
        } finally {
            cacheLock.unlock();
        }
    }

    private DnsResult resolveModel(String host) throws UnknownHostException {
        DnsResult result = null;

        // With LocalDns neither HTTP loader runs, and result stays null so the system lookup
        // follows.
        if (dnsType == DnsType.ALDns) {
            result = HttpDnsResolver.loadALDns(host);
        } else if (dnsType == DnsType.TXDns) {
            result = HttpDnsResolver.loadTXDns(host);
        }

        // 尝试本地解析
        if (result == null || result.error()) {
            try {
                // A failing system lookup throws UnknownHostException out of lookup. stat() is
                // recorded only when an HTTP source was selected but failed; the result is tagged
                // LocalDns either way.
                result = new DnsResult(host, systemDns.lookup(host));
                if (dnsType != DnsType.LocalDns) {
                    result.stat();
                }
                result.setDnsType(DnsType.LocalDns);
            } catch (SecurityException ex) {
                String msg = ex.getMessage();
                if (!TextUtils.isEmpty(msg) && msg.toLowerCase().contains("permission")) {
                    // 尝试httpDns
                    result = HttpDnsResolver.loadTXDns(host);
                    if (result.isValid()) {
                        this.dnsType = DnsType.TXDns;
                    }
                    result.internetPermissionStat();
                } else {
                    throw ex;
                }
            }
        }

        return result;
    }
}
