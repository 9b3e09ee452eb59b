/*
 * Fails a download without retry when its stack trace contains "No space left on device", logging
 * storage information and setting status 9. It extends PermissionErrorHandler but overrides both
 * match and handleWithPermission, so only the inherited write-permission check still applies.
 */
package com.download.okhttp.handler.file;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;
import com.download.patch.DownloadUtils;

public class StorageFullErrorHandler extends PermissionErrorHandler {
    @Override
    protected boolean handleWithPermission(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log, Throwable e) {
        // Without write permission, the base class fails the task with status 7 before this code
        // runs.
        log.write("当前存储空间不足,不再重试 \n{}", e);
        log.write(DownloadUtils.getStorageInfo());
        downloadTask.setStatus(9,true);
        log.onFileSystemError(downloadTask, e);
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return msg.contains("No space left on device");
    }

}
