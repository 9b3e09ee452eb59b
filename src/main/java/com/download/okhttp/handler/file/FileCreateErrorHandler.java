/*
 * Ends a download on ObbNotMountedException or FileCreateFailureException without retrying. Once
 * the inherited permission check finds write access granted, it logs the message, sets status 7
 * and reports the file-system error.
 */
package com.download.okhttp.handler.file;

import com.download.DownloadTask;
import com.download.exception.FileCreateFailureException;
import com.download.exception.ObbNotMountedException;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;

public class FileCreateErrorHandler extends FileSystemErrorHandler {

    @Override
    protected boolean handleWithPermission(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log, Throwable e) {
        // This runs only when write permission is held; otherwise the base class has already
        // failed the task.
        log.write("文件出错 {}", e.getMessage());
        downloadTask.setStatus(7, true);
        log.onFileSystemError(downloadTask, e);
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return throwable instanceof ObbNotMountedException || throwable instanceof FileCreateFailureException;
    }
}
