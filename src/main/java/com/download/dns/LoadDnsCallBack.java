/*
 * Callback contract that hands a loaded DnsInfo to its listener.
 */
package com.download.dns;

public interface LoadDnsCallBack {

    public void onLoad(DnsInfo dnsInfo);
}
