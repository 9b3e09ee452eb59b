/*
 * Retries a download once when its stack trace contains "No such file or directory", using a task
 * extra as the retry flag.
 */
package com.download.okhttp.handler.file;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;

public class MissingFileErrorHandler extends FileSystemErrorHandler {

    @Override
    protected boolean handleWithPermission(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log, Throwable e) {
        boolean fileMisingRetry = downloadTask.getExtra("download.file.missing.retry", false);
        // The first occurrence sets the flag and re-queues the task. A second occurrence clears
        // the flag, sets status 7 and reports the error. For example, a file goes missing, the
        // task is retried, and the file goes missing again, so the task fails; because the flag
        // was cleared, a later run can retry once more.
        if (!fileMisingRetry) {
            log.write("正在下载的文件丢失, 取消当前下载任务, 重新添加下载队列\n {}", e);
            downloadTask.putExtra("download.file.missing.retry", true);
            cancelAndRestart(downloadTask);
        } else {
            downloadTask.putExtra("download.file.missing.retry", false);
            log.write("正在下载的文件丢失, 重新下载后还是丢失");
            downloadTask.setStatus(7, true);
            log.onFileSystemError(downloadTask, e);
        }
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return msg.contains("No such file or directory");
    }
}
