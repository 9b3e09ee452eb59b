/*
 * Base for runnable download requests, holding the shared cancel flag, retry count, last error and
 * per-task logger. A worker thread first calls onPreRequestStart, which names the thread, binds
 * this request's logger to a thread-local and, unless waitNetwork is overridden to return false,
 * blocks until the network is usable and records the start time. It then calls onFinish to clear
 * that thread-local. The remaining methods are empty or default hooks for subclasses.
 */
package com.download.okhttp.request;

import com.download.CancelDownloadListener;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.log.JsonDownloadLog;
import com.download.okhttp.DownloadNetworkWaiter;
import com.download.okhttp.dns.HttpDnsResolver;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadRequest<T> implements Runnable, CancelDownloadListener {


    protected int executionCount;
    protected DownloadLogger mNetLogHandler;
    /**
     * Atomic so a cancel from another thread is seen at once by the worker's polling checks.
     */
    protected final AtomicBoolean isCancelled = new AtomicBoolean(false);
    protected boolean mCallCancel;
    protected DownloadTask mDownloadModel;
    /**
     * Volatile because the worker writes the last error and other threads read it after the run.
     */
    protected volatile Throwable mThrowable;


    public DownloadRequest(DownloadTask downloadTask) {
        mDownloadModel = downloadTask;
        mNetLogHandler = new JsonDownloadLog(mDownloadModel);
    }


    @Override
    public void cancel() {
        isCancelled.set(true);
    }

    public DownloadTask getDownloadModel() {
        return mDownloadModel;
    }

    public Iterable<DownloadRequest> getDownloadTasks() {
        return Collections.emptyList();
    }


    public HttpDnsResolver getDns() {
        return null;
    }


    public int getExecutionCount() {
        return executionCount;
    }

    public DownloadLogger getLog() {
        return mNetLogHandler;
    }


    public Throwable getThrowable() {
        return mThrowable;
    }

    public boolean isCancelled() {
        return isCancelled.get();
    }

    public void onFailure(T data, Throwable error) {
    }


    public void onFinish() {
        // Pool threads are reused, so without this a later task on the same thread would log
        // through this task's logger.
        DownloadLogger.LOG_HANDLER_THREAD_LOCAL.remove();
    }


    public void onPreRequestStart() {
        Thread.currentThread().setName(getThreadName());
        DownloadLogger.LOG_HANDLER_THREAD_LOCAL.set(getLog());
        // When this returns false, both the network wait and the start_time record are skipped.
        if (waitNetwork()) {
            DownloadNetworkWaiter.checkNetworkWithWait(this);
            DownloadLogger.writeDownloadInfo(mDownloadModel, "start_time", System.currentTimeMillis());
        }
    }


    protected boolean waitNetwork() {
        return true;
    }

    public void onSuccess(T data) {
    }

    public synchronized void sendProgress(long progress) {
    }

    public String getThreadName() {
        return "线程";
    }
}
