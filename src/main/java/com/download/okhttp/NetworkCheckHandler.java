/*
 * Decides whether the device can reach the internet, first from the system network state and then
 * by opening a TCP connection to a probe host. The asynchronous form moves the blocking probe off
 * the main thread and reports through CallBack.
 */
package com.download.okhttp;

import android.os.Looper;
import android.text.TextUtils;

import com.download.DownloadTask;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.net.NetworkCheckHandler.NetWorkKind;

import java.net.InetSocketAddress;
import java.net.Socket;

import common.log.Logger2;

public class NetworkCheckHandler {

    /**
     * 创建一个新的任务来进行异步检测
     */
    public static void checkNetwork(final DownloadTask model, final CallBack callback) {
        //主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    checkNetwork(model, callback);
                }
            }).start();
            return;
        }

        if (model == null || callback == null) {
            return;
        }
        callback.onCheck(checkNetwork(model));
    }

    /**
     * Connects with a 4000 ms timeout; any failure, including timeout or unknown host, yields
     * NoNet, and the socket is closed in finally. An empty or null host throws
     * NullPointerException.
     */
    public static NetWorkKind checkReachable(String host) {
        if (TextUtils.isEmpty(host)) {
            throw new NullPointerException("host can't null");
        }
        NetWorkKind kind = NetWorkKind.NoNet;
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, Integer.getInteger("download.probe.port", 80)), 4000);
            kind = NetWorkKind.HasNet;
        } catch (Exception e) {
            Logger2.e(e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger2.e(e);
                }
            }
        }
        return kind;
    }

    /**
     * 检测网络是否正常
     *
     * @param model 下载任务
     */
    public static NetWorkKind checkNetwork(DownloadTask model) {
        if (model == null) {
            return NetWorkKind.NoNet;
        }

        // No active network gives UnAvalible without probing, distinct from a network that cannot
        // reach the host.
        if (!NetworkStatusManager.getCurrentNetwork().networkAvalible()) {
            return NetWorkKind.UnAvalible;
        }
        // The system properties download.probe.host and .port point the probe at another machine
        return checkReachable(System.getProperty("download.probe.host", "www.baidu.com"));
    }

    public interface CallBack {
        void onCheck(NetWorkKind kind);
    }
}
