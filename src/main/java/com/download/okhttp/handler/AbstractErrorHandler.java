/*
 * Template base for download error handlers. The public handle first asks the subclass's match
 * whether it applies to this throwable or its stack-trace text, and then passes the request's
 * logger and task to the subclass's own handle. cancelAndRestart gives subclasses a shared retry
 * path.
 */
package com.download.okhttp.handler;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.DownloadManager;
import com.download.okhttp.request.DownloadRequest;

public abstract class AbstractErrorHandler implements Handler {
    /**
     * The running attempt is cancelled before the same task is handed back to the download
     * manager.
     */
    protected void cancelAndRestart(DownloadTask task) {
        // 取消当前下载任务
        task.cancel();
        // 重新添加到下载队列
        DownloadManager.getInstance().request(task);
    }

    @Override
    public boolean handle(DownloadRequest downloadRequest, Throwable throwable, String msg) {
        // Returning false lets the registry offer the error to the next handler.
        if (!match(throwable, msg)) return false;
        DownloadLogger log = downloadRequest.getLog();
        DownloadTask downloadTask = downloadRequest.getDownloadModel();
        return handle(downloadRequest, downloadTask, log, throwable);
    }

    protected abstract boolean handle(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log, Throwable e);

    protected abstract boolean match(Throwable throwable, String msg);
}
