/*
 * Decides whether a failed download request is retried, using only the exception, the attempt
 * count and the app-wide Wi-Fi-only setting. retryRequest first checks the count, then sorts the
 * exception by class into an always-retry set or a never-retry set, and otherwise checks its
 * message for a few fatal substrings. A surviving retry is still cancelled when Wi-Fi-only is on
 * and the device is on mobile data. Before returning true it sleeps for the configured delay on
 * the calling thread; on a plain refusal it logs the exception.
 */
package com.download.okhttp.retry;

import android.os.SystemClock;
import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.exception.FileCreateFailureException;
import com.download.exception.HeadInvalidException;
import com.download.exception.NetworkReConnectException;
import com.download.exception.NoSpaceException;
import com.download.exception.ObbNotMountedException;
import com.download.exception.PermissionDenyException;
import com.download.exception.ServerFileNotFoundException;
import com.download.log.DownloadLogger;
import com.framework.config.ConfigHelper;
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
public class ExceptionRetryPolicy implements IHttpRequestRetry {
    /**
     * Upper bound for executionCount, inclusive, so with maxRetries 3 the calls with counts 1, 2
     * and 3 may retry and count 4 is refused.
     */
    private final int maxRetries;
    private final int retryDelayMillis;

    public ExceptionRetryPolicy(int maxRetries, int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    /**
     * Both sets are static, filled once in the static block and shared by every instance; entries
     * match subclasses too, because isInList uses isInstance.
     */
    private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();
    private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<>();

    static {
        // 直接调用重试的异常
        retryableExceptions.add(UnknownHostException.class);
        retryableExceptions.add(SocketException.class);
        // SocketTimeoutException extends InterruptedIOException, which is in the never-retry set,
        // but the always-retry set is checked first, so a timeout still retries.
        retryableExceptions.add(SocketTimeoutException.class);
        retryableExceptions.add(NetworkReConnectException.class);

        // 直接不调用重试的异常
        nonRetryableExceptions.add(InterruptedIOException.class);
        nonRetryableExceptions.add(SSLException.class);
        nonRetryableExceptions.add(NoSpaceException.class);
        nonRetryableExceptions.add(HeadInvalidException.class);
        nonRetryableExceptions.add(ObbNotMountedException.class);
        nonRetryableExceptions.add(ServerFileNotFoundException.class);
        nonRetryableExceptions.add(PermissionDenyException.class);
        nonRetryableExceptions.add(FileCreateFailureException.class);
    }

    /**
     * Returns true if the error is an instance of any class in the set; a null error matches
     * nothing, because isInstance(null) is false.
     */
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
        // A null exception becomes an empty message, so the substring checks below skip it instead
        // of failing.
        String errorMessage = exception != null ? exception.getMessage() : "";

        // 检查是否超过最大重试次数
        boolean retry = executionCount <= maxRetries;
        // The count is checked before the exception is classified; once it is exceeded, every
        // branch below is skipped and the result stays false.
        if (!retry) {
            DownloadLogger.writeLog("大于最大次数, 不再尝试");
        }

        // 允许重试的异常
        if (retry && isInList(retryableExceptions, exception)) {
            // A match here skips the never-retry set and both message checks, so the message is
            // never inspected for these classes.
            retry = true;
        }
        // 是否是不能重试的异常
        else if (retry && isInList(nonRetryableExceptions, exception)) {
            retry = false;
            DownloadLogger.writeLog("异常黑名单 exceptionBlacklist, 不再尝试");
        }
        // 已经没有空间了, 不再重试
        else if (retry && !TextUtils.isEmpty(errorMessage) && errorMessage.contains("ENOSPC")) {
            // Reached only for classes in neither set; "ENOSPC" anywhere in the message ends
            // retrying.
            retry = false;
            DownloadLogger.writeLog("文件系统错误, 不再尝试");
        }
        // 错误的网关代理
        else if (retry && !TextUtils.isEmpty(errorMessage) && errorMessage.contains("10.0.0")) {
            // Any message containing the text "10.0.0" ends retrying as well.
            retry = false;
            DownloadLogger.writeLog("错误的网关代理, 不再尝试");
        }

        // 设定为 app 仅 wifi 下载, 且下载过程中, 突然网络发生了变化导致移动网络, 就直接返回不需要进行重试了
        if(retry){
            // This check runs only while a retry is still allowed, and it returns false directly,
            // so the exception is not logged through Logger2 and no delay is applied.
            Boolean appInDownloadPolicy = (Boolean) ConfigHelper.getValue(DownloadConfigKey.IS_WIFI_DOWNLOAD);
            if (appInDownloadPolicy && NetworkStatusManager.getCurrentNetwork().networkMobile()) {
                DownloadLogger.writeLog("任务为仅WIFI下载, 并且当前为移动网络则不在进行重试");
                return false;
            }
        }

        // 重试前等待, 否则记录异常
        if (retry) {
            // SystemClock.sleep blocks the calling thread and ignores interrupts, so each retry
            // costs at least retryDelayMillis before the caller runs again.
            SystemClock.sleep(retryDelayMillis);
        } else {
            // The exception is logged only when the refusal comes from the count, the sets or the
            // message checks.
            Logger2.e(exception);
        }
        return retry;
    }
}
