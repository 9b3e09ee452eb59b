/*
 * Handles failures seen while the system's default proxy host contains "10.0.0"; it matches either
 * a socket timeout or any error whose stack trace mentions that prefix. On the first such failure
 * it sets the task's remove-proxy extra and re-queues the task. removeProxy applies that extra to
 * an OkHttp client builder by selecting NO_PROXY. A failure with the extra already set gets status
 * 7, and no retry follows. isWapApn reports whether the active network's extra info contains
 * "wap".
 */
package com.download.okhttp.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;
import com.framework.utils.AppContext;

import java.net.SocketTimeoutException;

import common.log.Logger2;
import okhttp3.OkHttpClient;

public class ProxyErrorHandler extends AbstractErrorHandler {
    public static final String PROXY_PREFIX = "10.0.0";

    /**
     * 判断当前网络代理
     */
    public static boolean isNetworkProxy() {
        String host = Proxy.getDefaultHost();
        // An empty or null host counts as no proxy.
        return TextUtils.isEmpty(host) ? false : host.contains(PROXY_PREFIX);
    }

    @SuppressLint({"MissingPermission"})
    public static boolean isWapApn() {
        try {
            ConnectivityManager connectManager = (ConnectivityManager)
                    AppContext.getApplication()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            // Any exception, including one from having no active network info, is logged and
            // treated as not WAP.
            return networkInfo.getExtraInfo().toLowerCase().contains("wap");
        } catch (Exception e) {
            Logger2.e(e);
            return false;
        }
    }

    public static void removeProxy(OkHttpClient.Builder clientBuilder, DownloadTask downloadTask) {
        // 是否开启了移除代理设置
        boolean removeProxy = downloadTask.getExtra("download.remove.proxy.setting", false);
        // 开启时不使用代理
        if (removeProxy) clientBuilder.proxy(java.net.Proxy.NO_PROXY);
    }

    @Override
    protected boolean handle(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                             Throwable e) {
        // The same extra serves as the retry flag here and as the switch that removeProxy reads
        // when it builds the client.
        boolean removeProxy = downloadTask.getExtra("download.remove.proxy.setting", false);
        if (removeProxy) {
            log.write("当前网络设置错误代理,DOWNLOAD_REMOVE_PROXY_SETTING 为 true, 不在重试");
            downloadTask.putExtra("download.invalid.proxy.setting", true);
            downloadTask.setStatus(7, true);
        } else {
            log.write("DOWNLOAD_REMOVE_PROXY_SETTING 为 false, 设置成不代理, 重新添加任务");
            downloadTask.putExtra("download.remove.proxy.setting", true);
            cancelAndRestart(downloadTask);
        }
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        // Both conditions are required, so a timeout without a matching system proxy host is left
        // to later handlers.
        return (throwable instanceof SocketTimeoutException || msg.contains(PROXY_PREFIX)) && isNetworkProxy();
    }
}
