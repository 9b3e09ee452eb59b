/*
 * Keeps a host name and port together and turns them into a socket address for connection probes.
 */
package com.framework.manager.network;

import java.net.InetSocketAddress;

/**
 * 网络端口配置
 */
class HostPort
{
    private final String hostName;
    private final int port;

    public HostPort(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public InetSocketAddress toInetSocketAddress() {
        // The InetSocketAddress constructor tries to resolve the name here, so this call can block
        // on a lookup, and an unknown host gives an unresolved address that later fails to
        // connect.
        return new InetSocketAddress(hostName, port);
    }
}
