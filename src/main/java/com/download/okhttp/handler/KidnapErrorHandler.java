/*
 * Handles a KidnapException by logging it, having KidnapHelper switch the task to its HTTPS host,
 * and re-queueing the task; the error is always reported as handled.
 */
package com.download.okhttp.handler;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.kidnaps.KidnapException;
import com.download.okhttp.kidnaps.KidnapHelper;
import com.download.okhttp.request.DownloadRequest;

public class KidnapErrorHandler extends AbstractErrorHandler {
    @Override
    protected boolean handle(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                             Throwable e) {
        log.write("子线程下载被劫持, 切换到Https域名");
        // The host changes before the restart so that the re-queued task uses it.
        KidnapHelper.kidnapFromHttps(downloadTask);
        cancelAndRestart(downloadTask);
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return throwable instanceof KidnapException;
    }
}
