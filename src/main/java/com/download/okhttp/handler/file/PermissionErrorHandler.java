/*
 * Matches EACCES permission-denied text or PermissionDenyException, and acts only once the storage
 * permission is known to be granted. The first hit sets a permission-deny extra and re-queues the
 * task. A later hit with that extra already set gets status 7, and the file-system error is
 * reported. This file never clears the extra.
 */
package com.download.okhttp.handler.file;

import com.download.DownloadTask;
import com.download.exception.PermissionDenyException;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;

public class PermissionErrorHandler extends FileSystemErrorHandler {

    @Override
    protected boolean handleWithPermission(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log, Throwable e) {
        log.write("文件路径 {} ,权限出错 {}", downloadTask.getFileName(), e.getMessage());
        // 当前已切换下载路径, 已经切换, 还是会出现权限问题
        boolean fileDeny = downloadTask.getExtra("download.file.permission.deny", false);
        if (fileDeny) {
            log.write("已切换下载路径仍然没有权限, 不在重试");
            downloadTask.setStatus(7, true);
            log.onFileSystemError(downloadTask, e);
        } else {
            downloadTask.putExtra("download.file.permission.deny", true);
            log.write(" 取消当前下载任务, 重新添加下载队列\n {}", e);
            cancelAndRestart(downloadTask);
        }
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return msg.contains("EACCES (Permission denied)") || throwable instanceof PermissionDenyException;
    }
}
