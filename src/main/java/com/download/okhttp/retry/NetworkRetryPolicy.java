/*
 * Decides whether a failed download request for one task is retried. retryRequest applies the
 * attempt limit, then class-based sets of exceptions that always or never retry, then fatal
 * message substrings for any exception in neither set. A surviving retry is cancelled when both
 * the app and this task are Wi-Fi-only and the device is on mobile data, or when no network is
 * available. A retry sleeps for the configured delay before returning true; a refusal from the
 * earlier checks logs the exception.
 */
package com.download.okhttp.retry;

import android.os.SystemClock;
import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.DownloadTask;
import com.download.exception.DownloadFileMissingException;
import com.download.exception.NoSpaceException;
import com.download.exception.PermissionDenyException;
import com.download.exception.ServerFileNotFoundException;
import com.download.log.DownloadLogger;
import com.download.okhttp.kidnaps.KidnapException;
import com.framework.config.ConfigHelper;
import com.framework.manager.network.NetworkStatus;
import com.framework.manager.network.NetworkStatusManager;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import common.log.Logger2;

/**
 * 下载失败重试策略
 */
public class NetworkRetryPolicy implements IHttpRequestRetry {
    private final int maxRetries;
    private final int retryDelayMillis;

    /**
     * 通过这个任务了获取是否为 仅 wifi 下载
     */
    private DownloadTask downloadTask;

    /**
     * The task is read only for its isOnlyWifi flag in retryRequest, and only once a retry is
     * still allowed at that point.
     */
    public NetworkRetryPolicy(int maxRetries, int retryDelayMillis, DownloadTask downloadTask) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
        this.downloadTask = downloadTask;
    }

    /**
     * Unlike ExceptionRetryPolicy, this policy has no NetworkReConnectException entry and refuses
     * KidnapException and DownloadFileMissingException.
     */
    private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();
    private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<>();

    static {
        // 直接调用重试的异常
        retryableExceptions.add(UnknownHostException.class);
        // SocketTimeoutException is an InterruptedIOException subclass; it retries only because
        // the always-retry set is checked first.
        retryableExceptions.add(SocketException.class);
        retryableExceptions.add(SocketTimeoutException.class);

        // 直接不调用重试的 异常
        nonRetryableExceptions.add(InterruptedIOException.class);
        nonRetryableExceptions.add(SSLException.class);
        nonRetryableExceptions.add(NoSpaceException.class);
        nonRetryableExceptions.add(DownloadFileMissingException.class);
        nonRetryableExceptions.add(ServerFileNotFoundException.class);
        nonRetryableExceptions.add(PermissionDenyException.class);
        nonRetryableExceptions.add(KidnapException.class);
    }

    protected boolean isInList(HashSet<Class<?>> whitelist, Throwable error) {
        for (Class<?> aWhitelist : whitelist) {
            if (aWhitelist.isInstance(error)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean retryRequest(Exception exception, int executionCount) {
        // 检查是否超过最大重试次数
        boolean retry = executionCount <= maxRetries;
        if (!retry) {
            DownloadLogger.writeLog("大于最大次数, 不再尝试");
        }

        // 允许重试的异常
        if (retry && isInList(retryableExceptions, exception)) {
            // A match here skips the message checks entirely.
            retry = true;
        }
        // 是否是不能重试的异常
        else if (retry && isInList(nonRetryableExceptions, exception)) {
            // Matching uses isInstance, so subclasses of the listed exceptions are refused too.
            retry = false;
            DownloadLogger.writeLog("异常黑名单 exceptionBlacklist, 不再尝试");
        } else {

            // 1. 要是磁盘满了之类的较为致命的错误就直接退出, 不在主动重试
            // 2. 这里使用如果出现了错误, 那么只要是msg中包含了指定字符串, 就不重试了  "Permission denied"
            String errorMessage = exception.getMessage();
            //"ENOSPC":没有可用的空间
            if (!TextUtils.isEmpty(errorMessage)
                    && (errorMessage.contains("ENOSPC")
                    || errorMessage.contains("Permission denied"))) {
                // The else branch also runs when the count is already exceeded, where setting
                // false changes nothing; a message containing either "ENOSPC" or "Permission
                // denied" blocks the retry.
                retry = false;
                DownloadLogger.writeLog("文件系统错误, 不再尝试");
            }
        }

        // The network gates below run only for a retry that survived every earlier check, and they
        // return false at once, with no Logger2 call and no delay.
        if (retry) {
            // 获取当前的网络状态
            NetworkStatus mCurrentNetwork = NetworkStatusManager.getCurrentNetwork();

            // 设定为 app 仅 wifi 下载, 并且任务本身也是仅 wifi 下载, 且下载过程中, 突然网络发生了变化导致移动网络, 就直接返回不需要进行重试了
            Boolean appInDownloadPolicy = (Boolean) ConfigHelper.getValue(DownloadConfigKey.IS_WIFI_DOWNLOAD);

            // 如果 app 启用的是, 仅 wifi 下载, 并且当前任务设置的是 仅 wifi, 并且当前的网络是处于流量环境
            if (appInDownloadPolicy && downloadTask.isOnlyWifi() && mCurrentNetwork.networkMobile()) {
                // All three conditions must hold: the app setting, the task's own flag, and a
                // mobile connection right now.
                DownloadLogger.writeLog("设置游戏为仅WIFI下载, 非流量下发起的下载, 并且当前为移动网络则不在进行重试");
                return false;
            }

            // 检查设备当前网络状态是否正常
            boolean isAvailable = NetworkStatusManager.checkIsAvalible();
            // Checked after the Wi-Fi rule, so a task that is refused for being on mobile data
            // never reaches the availability check.
            if (!isAvailable) {
                DownloadLogger.writeLog("当前没有网络, 不再重试");
                return false;
            }
        }

        // 重试前等待, 否则记录异常
        if (retry) {
            // SystemClock.sleep ignores interrupts, so the caller is held for the full delay.
            SystemClock.sleep(retryDelayMillis);
        } else {
            Logger2.e(exception);
        }
        return retry;
    }

}
