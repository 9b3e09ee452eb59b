/*
 * Dispatches download tasks to one of two thread pools from a lazily created singleton. request
 * moves itself onto the main thread and builds a DownloadRequest through DownloadRequestFactory.
 * It then reconciles the task's saved file name, byte count and stored task info with the files on
 * disk, picks a pool by priority and source, and submits the request.
 */
package com.download.okhttp;

import android.os.Looper;
import android.text.TextUtils;

import com.download.DownloadTask;
import com.download.DownloadThreadPool;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.DownloadRequest;
import com.download.okhttp.request.DownloadRequestFactory;
import com.framework.manager.threadpool.BoundedThreadPool;
import com.framework.utils.TaskUtil;

import java.util.concurrent.ExecutorService;

import common.log.Logger2;

/**
 * 下载分发器
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance.
     */
    public static DownloadManager getInstance() {
        synchronized (DownloadManager.class) {
            if (instance == null) {
                instance = new DownloadManager();
            }
        }
        return instance;
    }

    private DownloadManager() {
        //普通任务线程池
        normalExecutor = new DownloadThreadPool();
        //优先级更高的任务
        priorityExecutor = new BoundedThreadPool(100, 100, 60000, 1000) {
        };
    }

    private ExecutorService normalExecutor;
    private ExecutorService priorityExecutor;

    /**
     * 提交下载请求
     *
     * @param task 任务信息
     */
    public void request(final DownloadTask task) {
        if (task == null) {
            return;
        }
        // Calls from other threads are reposted to the main looper and return at once, so the disk
        // checks and submission below only run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { //不是主线程则返回主线程提交任务
            TaskUtil.main(new Runnable() {
                @Override
                public void run() {
                    request(task);
                }
            });
            return;
        }
        try {
            DownloadRequest downloadRequest = DownloadRequestFactory.createRequest(task);
            DownloadLogger log = downloadRequest.getLog();

            boolean hasFilePath = !TextUtils.isEmpty(task.getFileName());
            if (hasFilePath) {
                // The name is saved but the files are missing. The name is cleared unless the
                // task's extra disables that, and the byte count and stored task info are always
                // reset, so the download starts from zero.
                if (!task.allFileExists()) { //文件名存在但是文件不存在, 文件可能被删除
                    boolean reset = task.getExtra("download.task.reset.file.name.if.need", true);
                    if (reset) {
                        log.write("文件路径存在, 但是文件已被删除: 清空文件路径, 清空已下载字节数, 任务信息");
                        task.setFileName("");
                    }
                    //记录正常, 但是文件不存在
                    task.setCurrentBytes(0);
                    task.putExtra("download.tasks.key", null, false);
                } else if (task.getExtra("download.tasks.key") == null) {//文件存在,但是任务信息为空
                    log.write("文件路径存在, 任务信息为空: 清空已下载字节数, 删除文件");
                    task.setCurrentBytes(0);
                    task.deleteFiles();
                }
            }
            task.putExtra("download.server.file.not.found", false);
            //开始下载
            ExecutorService executor = normalExecutor;
            // Priority 1 or source -1 goes to the separate priority pool; everything else queues
            // on the normal pool.
            if (task.getPriority() == 1 || task.getSource() == -1) {
                executor = priorityExecutor;
            }
            log.writeTaskInfo(task, executor);
            executor.submit(downloadRequest);
        } catch (Throwable e) {
            Logger2.e(e);
        }
    }
}
