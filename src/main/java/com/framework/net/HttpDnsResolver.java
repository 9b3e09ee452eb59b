/*
 * Resolves a domain through an HTTP DNS service and returns the outcome as a DnsResult tagged with
 * the DnsType that produced it. Both loaders follow the same path: build a query URL, apply the
 * configured HTTPDNS_TIMEOUT to connect and read, read the whole body with readStream, then wrap
 * it. A non-200 status or an exception becomes an error result instead of being thrown. loadALDns
 * signs its query with an MD5 over the domain and an expiry time, while loadTXDns encrypts the
 * domain and decrypts the reply.
 */
package com.framework.net;

import android.text.TextUtils;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.models.DnsResult;
import com.framework.models.DnsType;
import com.framework.utils.FileUtils;
import com.framework.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import common.log.Logger2;

/**
 * 通过 HTTPDNS 服务解析域名
 */
public class HttpDnsResolver {

	/**
	 * Copies the stream to its end in 1024-byte chunks, then closes it; the callers' finally
	 * blocks close the same stream again through closeSilent.
	 */
	private static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * ALDns
	 */
	public static DnsResult loadALDns(String domain) {
		// Every subdomain of this suffix is looked up as the one fixed host, and the returned
		// DnsResult carries that replaced name rather than the caller's.
		if (domain.endsWith(".cdnhost.example")) {
			domain ="sj.cdnhost.example";
		}
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		DnsResult result;
		try {
			// Expiry in epoch seconds, ten minutes ahead: at 5,000,000 ms it is 5,000 + 600 =
			// 5,600.
			long expireTime = System.currentTimeMillis() / 1000 + 10 * 60;
			// The signature s hashes the same expireTime that is sent as t, so both must come from
			// this single value.
			String url = "http://203.107.1.33/ACCOUNT_ID/sign_d?host=" + domain + "&t=" + expireTime
					+ "&s=" + CryptoUtils.encodeByMD5(domain+"-SECRET_KEY"+"-" + expireTime);
			conn = (HttpURLConnection)new URL(url).openConnection();
			// A missing or non-integer config entry fails here on the cast or the unboxing, and
			// ends up as the -1 error result below.
			conn.setConnectTimeout((Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TIMEOUT));
			conn.setReadTimeout((Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TIMEOUT));
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				inputStream = conn.getInputStream();
                final byte[] data = readStream(inputStream);
                String string = new String(data, "UTF-8");
                JSONObject json = JsonUtils.parseJSONObjectFromString(string);
                if (json != null) {
                	result = new DnsResult(domain, json);
                } else {
                	// A body that does not parse as JSON still gives a result for the domain, but
                	// with empty data.
                	result = new DnsResult(domain, "");
                }
			} else {
				// A non-200 reply yields a result with no domain and the HTTP status as its code.
				result = new DnsResult(null, conn.getResponseCode());
			}
		} catch (Exception e) {
			result = new DnsResult(e, -1);
			Logger2.d(e, "loadALDns error");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			FileUtils.closeSilent(inputStream);
		}
		// Set after the finally block so every path, including exceptions, reports which resolver
		// it came from.
		result.setDnsType(DnsType.ALDns);
		return result;
	}

	/**
	 * tx dns
	 */
	public static DnsResult loadTXDns(String domain) {
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		DnsResult result;
		try {
			String url = "http://119.29.29.29/d?dn=" + CryptoUtils.encrypt(domain) + "&id=APP_ID&ttl=1";
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout((Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TIMEOUT));
			conn.setReadTimeout((Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TIMEOUT));
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				inputStream = conn.getInputStream();
                final byte[] data = readStream(inputStream);
                String string = new String(data, "UTF-8");
                // An empty decrypted body falls back to the same empty-data result as a missing
                // one.
                String body = CryptoUtils.decrypt(string);
                if (!TextUtils.isEmpty(body)) {
                	result = new DnsResult(domain, body);
                } else {
                	result = new DnsResult(domain, "");
                }
			} else {
				result = new DnsResult(null, conn.getResponseCode());
			}
		} catch (Exception e) {
			result = new DnsResult(e, -1);
			Logger2.d(e, "loadALDns error");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			FileUtils.closeSilent(inputStream);
		}
		result.setDnsType(DnsType.TXDns);
		return result;
	}
	
}
