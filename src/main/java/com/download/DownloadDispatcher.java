/*
 * Hands a download task to the download manager, always on the main thread; a call from any other
 * thread posts itself back there. On a task's first pass it gets a random uuid, and the current
 * storage info is stored in its extras without a database write. The add time is also logged.
 * Every implementation type currently goes to the same OkHttp-based DownloadManager.
 */
package com.download;

import android.os.Looper;

import com.download.patch.DownloadUtils;
import com.download.log.DownloadLogger;
import com.framework.utils.TaskUtil;

import java.util.UUID;

public class DownloadDispatcher {
    public static void request(final DownloadTask task) {
        if (task == null) {
            return;
        }

        // 切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-entering on the main thread means the uuid check and the manager call never run
            // on two threads at once.
            TaskUtil.main(new Runnable() {
                @Override
                public void run() {
                    request(task);
                }
            });
            return;
        }

        // The uuid marks the task as already seen, so a later request for the same task skips this
        // one-time setup.
        if (task.getExtra("download_uuid") == null) {
            String uuid = UUID.randomUUID().toString();
            task.putExtra("download_uuid", uuid, false);
            task.putExtra("download.log.add.storage.info",
                DownloadUtils.getStorageInfo(), false);
            DownloadLogger.writeDownloadInfo(task,
                "task_add_time", System.currentTimeMillis());
        }

        switch (task.getDownloadImplType()) {
        case TRShare:
        case OKHttp:
        case OKHttpPiece:
        default:
            com.download.okhttp.DownloadManager.getInstance().request(task);
            break;
        }
    }
}
