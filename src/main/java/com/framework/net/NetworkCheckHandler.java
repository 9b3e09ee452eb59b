/*
 * Classifies connectivity. It returns UnAvalible when NetworkStatusManager reports no usable
 * network; otherwise a TCP connect to port 80 of a probe host, within 4 seconds, decides HasNet or
 * NoNet.
 */
package com.framework.net;

import android.text.TextUtils;

import com.framework.manager.network.NetworkStatusManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkCheckHandler {
	public static enum NetWorkKind {
		UnAvalible, NoNet, HasNet;
	}

	public static NetWorkKind checkNetwork() {
		if (!NetworkStatusManager.getCurrentNetwork().networkAvalible()) {
			return NetWorkKind.UnAvalible;
		}
		// -Dframework.net.probe.host points the probe at another host, e.g. this machine in tests.
		String url = System.getProperty("framework.net.probe.host", "www.baidu.com");
		return checkReachable(url);
	}

	public static NetWorkKind checkReachable(String host) {
		NetWorkKind result = NetWorkKind.NoNet;
		int port = 80;
		int timeout = 4000;
		// A null or empty host throws NullPointerException before any socket is opened.
		if (TextUtils.isEmpty(host))
			throw new NullPointerException("host can't null");
		Socket socket = null;
		try {
			socket = new Socket();
			// InetSocketAddress resolves the host here, so DNS time adds to the 4000 ms connect
			// timeout. This is blocking network I/O, which Android refuses on the main thread with
			// NetworkOnMainThreadException.
			SocketAddress socketaddress = new InetSocketAddress(host, port);
			socket.connect(socketaddress, timeout);
			result = NetWorkKind.HasNet;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (Exception exception1) {
					exception1.printStackTrace();
				}
		}
		return result;
	}

}
