/*
 * Tracks the device's active network through static state and notifies registered listeners when
 * it changes. getCurrentNetwork asks the connectivity service for the active network info and
 * stores it in one shared NetworkStatus object. The availability check, the wifi check and every
 * change notification reuse that object. onNetworkChanged refreshes the object and passes it to
 * each listener. checkReachable tests real connectivity separately: it opens a TCP connection to a
 * primary probe host and falls back to a secondary one, relaxing StrictMode first when it runs on
 * the main thread.
 */
package com.framework.manager.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;

import com.framework.utils.AppContext;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import common.log.Logger2;

/**
 * 网络监听，请求类
 */
public class NetworkStatusManager {

    // 探测连接的超时时间（毫秒）
    private static int connectTimeout = 1000;

    // 监听网络变化时候的listener
    public static interface NetworkChange {
        public void change(NetworkStatus status);
    }

    /**
     * Listeners are kept in registration order, and the add method rejects duplicates by equals.
     */
    private static List<NetworkChange> listeners = new ArrayList<NetworkStatusManager.NetworkChange>();
    private static HostPort primaryProbe = new HostPort("wwww.baidu.com", 80);
    private static HostPort secondaryProbe = new HostPort("www.gamebox.example",80);

    /**
     * Created on the first getCurrentNetwork call and then updated in place, so every caller and
     * listener holds the same instance.
     */
    private static NetworkStatus currentNetwork = null;
    public NetworkStatusManager() {
    }

    /**
     * 添加网络监听请求
     * @param l
     */
    public static void addNetworkChangeListener(NetworkChange l) {
        // This equality check keeps each listener registered once, so it is notified once per
        // change.
        if (listeners.contains(l)) {
            return;
        }

        listeners.add(l);
    }

    /**
     * 通过严格模式在主线程中强制执行网络请求
     */
    private static void relaxStrictMode()
    {
        // Only the main thread's policy is changed; on other threads the probe runs without
        // touching StrictMode.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            // Permits all disk and network access on this thread, so the blocking socket probe
            // does not raise the main-thread network exception.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            // A VmPolicy built with no detections replaces any VM-wide policy, not just this
            // thread's.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    /**
     * 判断网络是否可用
     * @return
     */
    public static boolean checkIsAvalible() {
        // Refreshes the shared status from the connectivity service first, so the answer reflects
        // this moment, not the last change event.
        return getCurrentNetwork().networkAvalible();
    }

    /**
     * 判断wifi是否连接
     * @return
     */
    public static boolean checkIsWifi() {
        return getCurrentNetwork().checkIsWifi();
    }

    /**
     * 检测当前网络是否可以正常访问探测主机
     * @return
     */
    synchronized public static boolean checkReachable() {
        boolean reachable = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            relaxStrictMode();
        }

        // Each probe waits at most connectTimeout for the connect. With both hosts failing, the
        // call blocks for about two seconds plus any name lookup, and the method lock makes
        // concurrent callers wait their turn.
        reachable = probeHost(primaryProbe);

        if(reachable==false)
        {
            // The secondary host is tried only when the first fails, so one success is enough.
            reachable = probeHost(secondaryProbe);
        }

        return reachable;
    }

    /**
     * 获得当前的网络状态
     * @return
     */
    public static NetworkStatus getCurrentNetwork() {
        // May be null when no network is active, the service is missing or the query throws; the
        // null is handed on to the status object as is.
        NetworkInfo networkInfo = queryNetworkInfo();

        if (currentNetwork == null) {
            currentNetwork = new NetworkStatus(networkInfo);
        } else {
            // Updating in place instead of replacing keeps the references held by listeners
            // current.
            currentNetwork.setNetworkInfo(networkInfo);
        }

        return currentNetwork;
    }

    /**
     * 执行监听事件
     */
    public static void onNetworkChanged() {
        // Refresh first so listeners receive the up-to-date status.
        getCurrentNetwork();

        // Iterating a snapshot lets a listener add or remove listeners inside its callback without
        // a ConcurrentModificationException on the live list.
        final NetworkChange[] lisArr = listeners.toArray(new NetworkChange[listeners.size()]);
        for (NetworkChange l : lisArr) {
            l.change(currentNetwork);
        }

        // currentNetwork is non-null here because getCurrentNetwork above has created it.
        Logger2
                .d("onNetworkChanged: current net type=" + currentNetwork.getNetworkTypeName());
    }


    /**
     * 清除网络监听请求
     * @param l
     */
    public static void removeNetworkChangeListener(NetworkChange l) {
        // A null listener is ignored, and removing one that was never added has no effect.
        if (l == null) {
            return;
        }

        listeners.remove(l);
    }

    /**
     * 判断当前主机网络可访问
     * @param host
     * @return
     */
    private static boolean probeHost(final HostPort host) {
        boolean reachable = false;
        Socket socket = null;
        if (host != null) {
            try {
                // The socket is created before connect so the finally block can close it whether
                // or not connect succeeds.
                socket = new Socket();
                // Throws on timeout, refused connection or an unresolved host; any such exception
                // leaves reachable false.
                socket.connect(host.toInetSocketAddress(), connectTimeout);
                // Reaching here means the TCP handshake completed within the timeout; no data is
                // sent.
                reachable = true;
            } catch (Exception e) {
                // ignore it
            } finally {
                if (socket != null) {
                    try {
                        // Closing releases the socket even after a failed connect; a failure to
                        // close is only logged and does not change the result.
                        socket.close();
                    } catch (Exception e) {
                        Logger2
                                .d("Error while closing socket.", e);
                    }
                }
            }
        }

        return reachable;
    }

    /**
     * getActiveNetworkInfo needs the network-state permission; any exception from the query is
     * caught below.
     */
    @SuppressLint("MissingPermission")
    private static NetworkInfo queryNetworkInfo()
    {
        Context context = AppContext.getApplication();
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            try {
                // Null when no network is currently active.
                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                return netInfo;
            } catch (Exception e) {
                Logger2.e(e);
            }
        }

        return null;
    }
}
