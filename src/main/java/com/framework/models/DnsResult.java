/*
 * Holds the addresses resolved for one host name, or the failure if resolution failed, and decides
 * whether the result may still be used. Every constructor starts with the configured HTTPDNS_TTL
 * and the LocalDns type. The string and JSON constructors parse addresses and record the
 * resolution time. The list constructor takes a ready list, and the failure constructor marks the
 * result empty. isValid combines error() with elapsed time against the TTL, while stat and
 * internetPermissionStat report the outcome as analytics events.
 */
package com.framework.models;

import android.text.TextUtils;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.utils.AnalyticsEvents;
import com.framework.utils.JsonUtils;
import com.framework.utils.ThrowableUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DNS解析结果
 */
public class DnsResult {
    /**
     * TTL in seconds, compared with whole elapsed seconds in isValid; setDnsType(LocalDns)
     * overrides it with 15.
     */
    private int ttlSeconds;

    private DnsType dnsType;

    private String hostName;

    private Throwable failure;
    private int errorCode;

    /**
     * Set by empty input, a JSON object without "ips" or the failure constructor; it makes error()
     * and isEmpty() report the result as unusable.
     */
    private boolean noAddresses;

    /**
     * 当前的IP和时间
     */
    private List<InetAddress> dnsAddresses;
    /**
     * Remains 0 unless the comma-separated string or JSON constructor ran, so the other
     * constructors' results fail the TTL check.
     */
    private long resolvedAtMillis;

    public DnsResult(String hostName, String strIP) {
        // The config value is cast to Integer and unboxed, so a null or non-Integer setting throws
        // here.
        ttlSeconds = (Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TTL);
        dnsType = DnsType.LocalDns;
        dnsAddresses = new ArrayList<InetAddress>();
        this.hostName = hostName;

        // Null or empty input marks the result empty and leaves resolvedAtMillis at 0.
        if(TextUtils.isEmpty(strIP)){
            this.noAddresses = true;
            return;
        }
        String strRawIP = strIP;
        String[] iParts = strRawIP.split(",");// 只取逗号前的第一部分
        if(iParts.length>0){
            strRawIP = iParts[0];
        }

        String[] addresses = strRawIP.split(";");
        if(addresses.length<1){
            throw new NullPointerException("net result strIP is empty !");
        }
        addAddresses(addresses);
        resolvedAtMillis = System.currentTimeMillis();
    }


    public DnsResult(String hostName, List<InetAddress> addresses) {
        ttlSeconds = (Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TTL);
        dnsType = DnsType.LocalDns;

        this.hostName = hostName;
        // The caller's list is stored by reference, and noAddresses stays false even when the list
        // is empty.
        this.dnsAddresses = addresses;
    }

    public DnsResult(String hostName, JSONObject object) {
        ttlSeconds = (Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TTL);
        dnsType = DnsType.LocalDns;
        dnsAddresses = new ArrayList<InetAddress>();
        this.hostName = hostName;

        // A missing "ips" key marks the result empty, but an "ips" array that is present and empty
        // does not.
        if(object.has("ips")){
            JSONArray ips = JsonUtils.getJSONArray("ips", object);
            if (ips != null) {
                for (int i = 0; i < ips.length(); i++) {
                    // Each array entry is converted in its own call, so one unresolvable entry
                    // loses only itself.
                    addAddresses(JsonUtils.getString(i, ips));
                }
            }
        }else{
            noAddresses = true;
        }
        // Set even when the result is empty, unlike in the string constructor.
        resolvedAtMillis = System.currentTimeMillis();
    }

    public DnsResult(Throwable failure, int errorCode) {
        ttlSeconds = (Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TTL);
        dnsType = DnsType.LocalDns;
        dnsAddresses = new ArrayList<InetAddress>();
        // Marks the result empty so error() is true even if failure is null.
        noAddresses = true;
        this.failure = failure;
        this.errorCode = errorCode;
    }

    /**
     * getByName parses an IP literal without a lookup but resolves a host name over the network;
     * an UnknownHostException ends the loop, so entries after a bad one are not added.
     */
    private void addAddresses(String... addresses) {
        try {
            for (String ip : addresses) {
                dnsAddresses.add(InetAddress.getByName(ip));
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }


    public boolean error() {
        // True for a failure or an empty result; a list-built result with an empty list still
        // counts as no error.
        return failure != null || noAddresses;
    }

    public List<InetAddress> getDnsAddress() {
        return dnsAddresses;
    }

    public DnsType getDnsType() {
        return dnsType;
    }

    public String getHostName() {
        return hostName;
    }

    public void buildError(Map<String, String> msg) {
    }

    public void internetPermissionStat(){
        // Records whether the result is usable and, when it is not, sends a second event with the
        // code, message and empty flag.
        AnalyticsEvents.onEvent("dev_error_common_count","missInternetResult",""+isValid());
        if(!isValid())
        {
            AnalyticsEvents.onEvent("dev_error_common_count","missInternetMsg","code:"+errorCode+", error:"+(failure!=null?failure.getMessage():"")+",isIPEmpty:"+noAddresses);
        }
    }

    public boolean isEmpty() {
        return noAddresses;
    }

    public boolean isValid() {
        // 错误则判定为非法
        if(error())
        {
            return false;
        }

        // 当前的时间和上次更新时间的间隔如果大于TTL,则失效
        long deltaS = (System.currentTimeMillis() - resolvedAtMillis) / 1000;
        if (deltaS < ttlSeconds) {
            return true;
        }

        return false;
    }

    public void setDnsType(DnsType dt) {
        this.dnsType = dt;
        if(dt==DnsType.LocalDns){
            // Local lookups get a fixed 15-second TTL instead of the configured one; other types
            // keep the TTL they already had.
            ttlSeconds = 15;
        }
    }


    public void stat() {
        Map<String, String> msg = new HashMap<String, String>();

        msg.put("hostName", hostName);
        msg.put("dns_type", dnsType.toString());

        // Failures report the code and stack trace; otherwise the event carries only the empty
        // marker.
        if (failure != null) {
            msg.put("code", errorCode + "");
            msg.put("error", ThrowableUtils.buildStackTrace(failure));
        }else{
            msg.put("empty", "isIPEmpty");
        }

        AnalyticsEvents.onEvent("dev_httpdns_request_error", msg);
    }

    /**
     * ip字符串
     * @return
     */
    public String toIpStr() {
        StringBuilder sb = new StringBuilder();
        if (dnsAddresses != null) {
            for (InetAddress addr:dnsAddresses) {
                sb.append(addr.getHostAddress());
                sb.append(" ");
            }
        }

        return sb.toString();
    }
}
