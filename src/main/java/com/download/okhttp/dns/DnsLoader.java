/*
 * Queries two HTTP DNS services for a hostname and wraps the answer, HTTP status or exception in a
 * DnsResult tagged with its DnsType. Both loaders follow the same path. They build the request
 * URL, pick the endpoint by the HTTP DNS config switch, apply the config timeout to connect and
 * read, and read the whole body on status 200. They always disconnect and close the stream. No
 * exception leaves either loader; failures come back as results.
 */
package com.download.okhttp.dns;

import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.framework.net.CryptoUtils;
import com.download.httpdns.DnsResult;
import com.download.patch.DownloadUtils;
import com.framework.config.ConfigHelper;
import com.framework.models.DnsType;
import com.framework.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import common.log.Logger2;

public class DnsLoader {

    /**
     * Reads to end of stream into memory, then closes the stream; the caller's finally closes it
     * again through closeSilent.
     */
    private static byte[] readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int len;
        while ((len = stream.read(b)) != -1) {
            out.write(b, 0, len);
        }
        stream.close();
        return out.toByteArray();
    }

    /**
     * The system property download.httpdns.server (host:port) points both HTTP DNS servers at
     * another machine.
     */
    private static String server(String url) {
        // When the property is set, the scheme and host part of an http URL is replaced and path
        // and query are kept; otherwise the URL is returned unchanged.
        String server = System.getProperty("download.httpdns.server");
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^http://[^/]+", "http://" + server);
    }

    //加载A+ dns
    public static DnsResult loadALDns(String hostname) {
        // Hostnames under this suffix are resolved through one fixed host, and the result is
        // labeled with that host.
        if (hostname.endsWith(".assets.example")) {
            hostname = "dl.assets.example";
        }
        InputStream in = null;
        HttpURLConnection connection = null;
        DnsResult lookupResult;
        try {
            // The signature is the MD5 of hostname, key and an expiry 600 seconds ahead in Unix
            // seconds, joined by hyphens; the same expiry is sent as t.
            long expireTime = System.currentTimeMillis() / 1000 + 600;
            String key = "YOUR_SECRET_KEY";
            String ret = hostname + "-" + key + "-" + expireTime;
            String sign = CryptoUtils.encodeByMD5(ret);

            String s = "http://1.1.1.1/YOUR_ACCOUNT_ID/sign_d?host=" + hostname + "&t=" + expireTime + "&s=" + sign;
            //是否启用域名解析
            Boolean enableHttpDns = (Boolean) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_ENABLE_HTTP_DNS);
            if (enableHttpDns) {
                s = "http://203.107.1.33/YOUR_ACCOUNT_ID/sign_d?host=" + hostname + "&t=" + expireTime + "&s=" + sign;
            }
            connection = (HttpURLConnection) new URL(server(s)).openConnection();
            connection.setConnectTimeout((Integer) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_HTTPDNS_TIMEOUT));
            connection.setReadTimeout((Integer) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_HTTPDNS_TIMEOUT));
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == 200) {
                in = connection.getInputStream();
                byte[] data = readAll(in);
                String json = new String(data, "UTF-8");
                JSONObject jsonObject = JsonUtils.parseJSONObjectFromString(json);
                // A body that does not parse as JSON still yields a result for the host, built
                // with an empty string instead of an object.
                if (jsonObject != null) {
                    lookupResult = new DnsResult(hostname, jsonObject);
                } else {
                    lookupResult = new DnsResult(hostname, "");
                }
            } else {
                // A non-200 status is kept as the result's code with no host; an exception becomes
                // a result with code -1.
                lookupResult = new DnsResult(null, connection.getResponseCode());
            }
        } catch (Exception e) {
            lookupResult = new DnsResult(e, -1);
            Logger2.d(e, "loadALDns error");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            DownloadUtils.closeSilent(in);
        }
        // The type is set after the finally block, so error results are tagged too.
        lookupResult.setDnsType(DnsType.ALDns);
        return lookupResult;
    }

    //加载腾讯反查Dns
    public static DnsResult loadTXDns(String hostname) {
        InputStream in = null;
        HttpURLConnection connection = null;
        DnsResult lookupResult;
        try {
            // The hostname is encrypted before sending and the body is decrypted through
            // CryptoUtils; an empty decrypted body gives a result with an empty address string.
            String dn = CryptoUtils.encrypt(hostname);
            String s = "http://1.1.1.1/d?dn=" + dn + "&id=YOUR_DNSPOD_ID&ttl=1";

            //是否启用域名解析
            Boolean enableHttpDns = (Boolean) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_ENABLE_HTTP_DNS);
            if (enableHttpDns) {
                s = "http://119.29.29.29/d?dn=" + dn + "&id=YOUR_DNSPOD_ID&ttl=1";
            }
            connection = (HttpURLConnection) new URL(server(s)).openConnection();
            connection.setConnectTimeout((Integer) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_HTTPDNS_TIMEOUT));
            connection.setReadTimeout((Integer) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_HTTPDNS_TIMEOUT));
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == 200) {
                in = connection.getInputStream();
                byte[] data = readAll(in);
                String ips = new String(data, "UTF-8");
                ips = CryptoUtils.decrypt(ips);

                if (!TextUtils.isEmpty(ips)) {
                    lookupResult = new DnsResult(hostname, ips);
                } else {
                    lookupResult = new DnsResult(hostname, "");
                }
            } else {
                lookupResult = new DnsResult(null, connection.getResponseCode());
            }
        } catch (Exception e) {
            lookupResult = new DnsResult(e, -1);
            Logger2.d(e, "loadALDns error");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            DownloadUtils.closeSilent(in);
        }
        lookupResult.setDnsType(DnsType.TXDns);
        return lookupResult;
    }
}
