/*
 * Adapts a DownloadRequestInfo and the remote IDownloadStatusChange proxy from a ProxyFetcher into
 * an IDownloadRequest. The request getters read the info currently held. Deploy, log, lookup,
 * progress, success and failure calls are forwarded to the proxy, keyed by the held package name.
 * Each RemoteException goes to fetcher.error and is logged instead of thrown, so the caller sees a
 * fallback value or nothing. Deploy can swap in fresh info, and that changes what all later
 * getters and forwarded calls use.
 */
package com.download.loader.wrapper;

import android.os.RemoteException;

import common.log.Logger2;

import com.download.patch.DownloadUtils;
import com.download.tr.aidl.DownloadRequestInfo;
import com.download.tr.aidl.IDownloadStatusChange;
import com.zenveza.IDownloadRequest;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.service.fetcher.proxy.ProxyFetcher;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

public class DownloadRequestWrapper implements IDownloadRequest {

	/**
	 * Replaced by deploy, and read by getPackageName, so every forwarded call is keyed by the info
	 * held at that moment.
	 */
	private DownloadRequestInfo requestInfo;

	private ProxyFetcher<IDownloadStatusChange> fetcher;

	public DownloadRequestWrapper(DownloadRequestInfo requestInfo, ProxyFetcher<IDownloadStatusChange> fetcher) {

		this.requestInfo = requestInfo;
		this.fetcher = fetcher;
	}

	@Override
	public IDownloadRequest deploy() {

		try {
			// A null answer returns null and leaves the held info unchanged; a RemoteException
			// falls through and returns this with the old info.
			DownloadRequestInfo requestInfo = fetcher.getProxy().deploy(getPackageName());
			if(requestInfo == null) {
				return null;
			}
			this.requestInfo = requestInfo;
			return this;
		} catch (RemoteException e) {
			fetcher.error(e);
			Logger2.e(e);
		}
		return this;
	}

	@Override
	public String getDownloadUrl() {

		return requestInfo.getDownloadUrl();
	}

	@Override
	public int getGameId() {

		return requestInfo.getGameId();
	}

	@Override
	public String getMd5() {

		return requestInfo.getMd5();
	}

	@Override
	public String getPackageName() {

		return requestInfo.getPackageName();
	}

	/**
	 * @param url 请求地址
	 * @return 代理服务器地址, 没有有效代理时返回空串
	 */
	@Override
	public String getProxy(String url) {
		// Any failure, such as an unparsable URI or an address without ':' that leaves strs[1] out
		// of range, is logged and ends in the empty string below.
		try {
			ProxySelector dps = ProxySelector.getDefault();
			List<Proxy> list = dps.select(new URI(url));
			if(list == null || list.size() == 0) {
				return "";
			}
			Proxy proxy = list.get(0);
			if(proxy == null) {
				return "";
			}
			SocketAddress socketAddress = proxy.address();
			// Only the first selected proxy counts; a direct connection (Proxy.NO_PROXY) has a
			// null address and also yields the empty string.
			if(socketAddress == null) {
				return "";
			}
			String addressStr = socketAddress.toString();
			String[] strs = addressStr.split(":");
			if(DownloadUtils.isValidIp(strs[0]) && strs[1].matches("\\d+")) {
				return addressStr;
			}
		} catch (Throwable e) {
			Logger2.w(e);
		}
		return "";
	}

	@Override
	public String getTrFile() {

		return requestInfo.getTrFilePath();
	}

	@Override
	public String getUDID() {

		// Read from the global config rather than the request info, so it is the same for every
		// request.
		return (String) ConfigHelper.getValue(SysConfigKey.APP_UDID);
	}


	@Override
	public String getUUID() {

		return requestInfo.getUuid();
	}

	@Override
	public void log(int level, String log) {

		try {
			fetcher.getProxy().log(getPackageName(), level, log);
		} catch (RemoteException e) {
			fetcher.error(e);
			Logger2.e(e);
		}
	}

	@Override
	public String[] lookup(String domainName) throws UnknownHostException {
		try {
			// A RemoteException yields an empty array, not an UnknownHostException.
			return fetcher.getProxy().lookup(getPackageName(), domainName);
		} catch (RemoteException e) {
			fetcher.error(e);
			Logger2.e(e);
		}
		return new String[0];
	}

	@Override
	public void notifyProgessChanged(long mCurrentBytes) {

		try {
			fetcher.getProxy().notifyProgessChanged(getPackageName(), mCurrentBytes);
		} catch (RemoteException e) {
			fetcher.error(e);
			Logger2.e(e);
		}
	}

	@Override
	public void onFailure(int errorCode) {

		try {
			IDownloadStatusChange pro = fetcher.getProxy();
			String pkg = getPackageName();
			// If this log call throws, the failure itself is never forwarded to the proxy.
			pro.writeFileLog(pkg, "DownloadRequestWrapper  收到Native回调onFailure " + getPackageName() + ", code:" + errorCode);
			pro.onFailure(pkg, errorCode);
		} catch (RemoteException e) {
			Logger2.e(e);
			fetcher.error(e);
		}
	}

	@Override
	public void onSuccess(String message) {
		try {
			IDownloadStatusChange pro = fetcher.getProxy();
			String pkg = getPackageName();
			// As in onFailure, a throwing writeFileLog stops the success from being forwarded.
			pro.writeFileLog(pkg, "DownloadRequestWrapper 收到Native回调onSuccess " + pkg);
			pro.onSuccess(pkg, message);
		} catch (RemoteException e) {
			Logger2.e(e);
			fetcher.error(e);
		}
	}

	@Override
	public String toString() {

		return "DownloadRequestWrapper{" +
				"mDownloadInfo=" + requestInfo +
				'}';
	}

}
