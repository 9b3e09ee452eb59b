package com.download.httpdns;

import com.framework.utils.ThrowableUtils;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's DNS result with what the download logs ask of a failed lookup: its error text,
 * and its error put into a log's JSON.
 */
public class DnsResult extends com.framework.models.DnsResult {

    /**
     * Kept here because toErrorString and buildError need the failure and its code.
     */
    private Throwable failure;
    private int errorCode;

    /**
     * Success constructors leave failure null and errorCode 0.
     */
    public DnsResult(String hostName, String ips) {
        super(hostName, ips);
    }

    public DnsResult(String hostName, List<InetAddress> addresses) {
        super(hostName, addresses);
    }

    public DnsResult(String hostName, JSONObject object) {
        super(hostName, object);
    }

    public DnsResult(Throwable failure, int errorCode) {
        super(failure, errorCode);
        this.failure = failure;
        this.errorCode = errorCode;
    }

    public String toErrorString() {
        // A null failure prints an empty error text instead of "null".
        return "code:" + errorCode + ", error:" + (failure != null ? failure.getMessage() : "") + ", isIPEmpty:" + isEmpty();
    }

    public void buildError(JSONObject json) throws JSONException {
        json.put("code", errorCode);
        json.put("error", ThrowableUtils.buildStackTrace(failure));
    }
}
