/*
 * Base for file-system error handlers that checks the external-storage write permission before any
 * subclass-specific recovery. handle calls handleWritePermission first. When the permission is
 * missing, that method sets status 7 and reports the error, so a subclass's handleWithPermission
 * runs only with the permission granted and decides whether to retry or fail.
 */
package com.download.okhttp.handler.file;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.handler.AbstractErrorHandler;
import com.download.okhttp.request.DownloadRequest;
import com.framework.utils.AppContext;

public abstract class FileSystemErrorHandler extends AbstractErrorHandler {
    /**
     * 判断是否获取了写外部存储权限
     */
    public static boolean hasExternalPermission() {
        // Compares the result of checkSelfPermission for WRITE_EXTERNAL_STORAGE in the application
        // context against PERMISSION_GRANTED.
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(AppContext.getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected boolean handle(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                             Throwable e) {
        // A missing permission stops handling here, so no subclass retry is attempted in that
        // case.
        if (handleWritePermission(downloadRequest, downloadTask, log, e)) return true;
        return handleWithPermission(downloadRequest, downloadTask, log, e);
    }

    protected boolean handleWritePermission(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                                            Throwable e) {
        Application application = AppContext.getApplication();
        if (!hasExternalPermission()) {
            downloadTask.setStatus(7, true);
            log.onFileSystemError(downloadTask, e);
            return true;
        }
        // Returning false passes control to handleWithPermission.
        return false;
    }

    protected abstract boolean handleWithPermission(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                                                    Throwable e);
}
