/*
 * Supplies OkHttp with addresses for a download's host, using the HTTP DNS service chosen in the
 * task's extras and falling back to system DNS. Lookups go through a process-wide cache shared by
 * all instances and guarded by one static lock. DnsKidnapTuner.deploy clears that cache when it
 * changes the DNS type. Each lookup records the resolved addresses in the task's extras.
 */
package com.download.okhttp.dns;

import com.download.DownloadTask;
import com.download.httpdns.DnsResult;
import com.download.log.DownloadLogger;
import com.framework.models.DnsType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import common.collection.TaskMap;
import okhttp3.Dns;

public class HttpDnsResolver implements Dns {
    private DownloadTask task;
    private static final Dns SYSTEM_DNS = Dns.SYSTEM;
    /**
     * Static, so every resolver and task shares it; keyed by hostname.
     */
    private static TaskMap<String, DnsResult> dnsCache = new TaskMap<>();
    private static Lock cacheLock = new ReentrantLock();
    private DownloadLogger log;

    public HttpDnsResolver(DownloadTask task, DownloadLogger log) {
        this.task = task;
        this.log = log;
    }

    /**
     * Space-separated with a trailing space; a null list gives an empty string.
     */
    private String joinAddresses(List<InetAddress> list) {
        StringBuilder ip = new StringBuilder();
        if (list != null) {
            for (InetAddress inetAddress : list) {
                ip.append(inetAddress.getHostAddress()).append(" ");
            }
        }
        return ip.toString();
    }

    private DnsResult resolveByType(String hostname) throws UnknownHostException {
        //dns解析
        Integer dnsType = (Integer) task.getExtra("download.open.http.dns");
        // A missing stored type counts as value 0; any type other than ALDns and TXDns leaves the
        // result null and goes to system DNS.
        if (dnsType == null) {
            dnsType = 0;
        }
        DnsResult dnsResult = null;
        DnsType resolver = DnsType.valueOf(dnsType.intValue());
        if (resolver == DnsType.ALDns) {
            dnsResult = DnsLoader.loadALDns(hostname);
        } else if (resolver == DnsType.TXDns) {
            dnsResult = DnsLoader.loadTXDns(hostname);
        }
        // Errors are logged before the fallback; if system DNS also fails, UnknownHostException
        // leaves lookup.
        if (dnsResult == null || dnsResult.error()) { //dns 解析错误
            if (dnsResult != null && dnsResult.error()) {
                if (log != null) {
                    log.onHttpDns(task, dnsResult);
                }
                DownloadLogger.writeLogWithName("dns.", "dns type={}, 加载失败 {}",
                        task.getExtra("download.open.http.dns"), dnsResult.toErrorString());
            }
            dnsResult = new DnsResult(hostname, systemLookup(hostname));
        }
        DownloadLogger.writeLogWithName("dns.", "dns 解析 dns type={}", dnsResult.getDnsType());
        return dnsResult;
    }

    private List<InetAddress> systemLookup(String hostname) throws UnknownHostException {
        try {
            return SYSTEM_DNS.lookup(hostname);
        } catch (UnknownHostException uhe) {
            // Other failures are rewrapped as UnknownHostException with the host in the message,
            // the only checked type that the Dns interface declares.
            throw uhe;
        } catch (Throwable e) {
            String error = hostname + " " + e.getMessage();
            throw new UnknownHostException(error);
        }
    }

    public void clearCache() {
        cacheLock.lock();
        try {
            dnsCache.clear();
        } finally {
            cacheLock.unlock();
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        DnsResult dnsResult = getCachedOrResolve(hostname);
        List<InetAddress> address = dnsResult.getDnsAddress();

        String ips = joinAddresses(address);
        task.putExtra("download.server.ip", ips, false); //ip地址
        DownloadLogger.writeLogWithName("dns.", "dns 解析 dns ips={}", ips);
        return address;
    }

    private DnsResult getCachedOrResolve(String hostname) throws UnknownHostException {
        // The lock is held through any network resolution, so across all resolvers only one lookup
        // runs at a time, and a later caller for the same host finds the stored result.
        cacheLock.lock();
        try {
            //读缓存
            DnsResult dnsResult = dnsCache.get(hostname);
            if (dnsResult != null) {
                // Expired entries are dropped and re-resolved; only results that report no error
                // are stored.
                if (dnsResult.isValid()) {
                    return dnsResult;
                } else {
                    dnsCache.remove(hostname);
                }
            }

            //解析 dns
            dnsResult = resolveByType(hostname);
            if (dnsResult != null && !dnsResult.error()) {
                dnsCache.put(hostname, dnsResult);
            }
            return dnsResult;
        } finally {
            cacheLock.unlock();
        }
    }
}
