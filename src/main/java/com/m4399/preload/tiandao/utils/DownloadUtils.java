/*
 * Helpers for the download flow. downLoadFile reuses, resumes or creates a task in the shared
 * DownloadManager, looked up by package name, and attaches the caller's callback to it;
 * ensureFileExists prepares the target file before any new or resumed task. checkStorageSpace
 * compares the free space under the target's parent directory with a required size. formatNumber
 * and its wrappers turn counts into resource strings, switching strings and dividing once a count
 * reaches 10000.
 */
package com.m4399.preload.tiandao.utils;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.framework.utils.DebugLogger;
import com.framework.utils.FileUtils;
import com.framework.utils.tracking.TrackedRandomAccessFile;
import com.m4399.preload.shwx.R;
import com.m4399.preload.tiandao.DownloadCallback;
import com.m4399.preload.tiandao.event.EventTracker;

import common.log.Logger2;

import java.io.File;
import java.io.IOException;

/**
 * 下载工具类
 */
public class DownloadUtils {

    /**
     * 下载文件
     * @param packageName    包名
     * @param md5            APK的MD5
     * @param path           存储路径
     * @param checkHijack    是否检测下载劫持
     * @param callback       下载是否成功的回调
     */
    public static void downLoadFile(String packageName,String md5, String downloadURL, String path, boolean checkHijack, DownloadCallback callback, boolean onlyWifi) {
        DownloadManager dm = DownloadManager.getInstance();
        DownloadTask task = dm.getDownloadInfo(packageName);

        // 任务已完成: 文件仍在则直接回调成功, 否则重新下载
        if (null != task && task.getStatus() == 4) {
            // cancelDownload runs before the file check in both outcomes. If the file is still
            // there, the callback receives it and no listener is attached.
            dm.cancelDownload(task, false);
            File file = new File(task.getFileName());
            // 检测文件是否存在
            if (file.exists()) {
                if (callback != null) {
                    callback.onSuccess(new File(task.getFileName()));
                }
                return;
            }
            // Clearing task makes the code below build a fresh task instead of resuming.
            task = null;
        }

        // 检测本地是否存储文件的目录存在，不存在则新建
        if (!ensureFileExists(path)) {
            // On failure this returns without calling the callback, so the caller receives no
            // failure notice.
            return;
        }

        // 如果 task 不为空, 就触发 resume 下载.
        if (null == task) {
            task = new DownloadTask();
            //设置存储的路径
            task.setFileName(path);

            //md5校验文件完整性
            task.setDownloadMd5(md5);
            task.putExtra("download.task.check.kidnap", checkHijack);
            // The new task downloads on a single thread and keeps its file name as given.
            task.putExtra("download.concurrent.download.thread", 1);
            task.putExtra("download.task.reset.file.name.if.need", false);
            task.putExtra("download.task.change.host.dns", false);

            //设置包名
            task.setPackageName(packageName);
            task.setDownloadUrl(downloadURL);

            //下载来源
            task.setSource(0);
            //下载完是否自动安装
            task.setAutoInstall(false);
            //设置优先级
            task.setPriority(1);
            //设置下载任务可见性
            task.setVisibility(2);
            //设置任务初始状态
            task.setStatus(-1, false);
            //设置是否只在Wi-Fi下下载
            task.setOnlyWifi(onlyWifi);
            dm.addDownloadTask(task);
            // The startup event is tracked only for newly created tasks, never for resumes.
            EventTracker.INSTANCE.onEvent("startup");
        } else {
            // 继续下载已有任务
            dm.resumeDownload(task);
        }

        if (null != callback) {
            // 避免添加多个观察者
            task.removeDownloadChangedListener(callback);
            task.addDownloadChangedListener(callback);
        }
    }

    /**
     * 确保文件存在, 不存在则创建
     * @param path   文件放置的路径
     * @return  true 文件存在或创建成功， false 失败
     */
    private static boolean ensureFileExists(String path) {
        // A null or empty path fails at once.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            return true;
        }

        // A bare file name with no directory part has no parent, so it fails here.
        File parentDir = file.getParentFile();
        if (parentDir == null) {
            Logger2.w("获取上层目录为空, " + file);
            return false;
        }

        if (!parentDir.exists()) {
            // The result of mkdirs is ignored; a failure shows up when the file is opened below.
            parentDir.mkdirs();
        }

        TrackedRandomAccessFile raf = null;
        try {
            // Opening in "rw" mode creates an empty file, and finally closes it again at once.
            raf = new TrackedRandomAccessFile(file, "rw");
        } catch (IOException e) {

            DebugLogger.clear();
            DebugLogger.log(new IllegalStateException("fail to create file", e));
            DebugLogger.log("下载文件创建失败");

            // Example: /sdcard/.cache/.a.apk becomes /sdcard/cache/a.apk, because the dot after
            // every slash is removed. Only that parent directory is created; the method still
            // returns false, and the caller's path is left unchanged.
            if (path.contains("/.")) {
                // 失败, 如果是隐藏文件, 尝试使用非隐藏文件的方式
                String newPath = path.replaceAll("/\\.", "/");
                DebugLogger.log("隐藏文件创建失败, 尝试非隐藏文件的方式:" + newPath);
                File parent = new File(newPath).getParentFile();
                DebugLogger.log("非隐藏文件上级目录:" + parent);
                if (parent != null) {
                    parent.mkdirs();
                    DebugLogger.log("隐藏文件上级目录创建结果:" + parent.exists());
                }
            }

            return false;
        } finally {
            FileUtils.closeSilent(raf);
        }
        return true;
    }

    /**
     * 检测存储空间大小
     * @param dir   文件路径, 检测其上级目录所在的空间
     * @param length   比较空间大小
     * @return boolean   可用空间是否大于 length 加 10KB
     */
    public static boolean checkStorageSpace(String dir, long length) {

        // An empty path throws, but a path with no parent does not throw to the caller.
        if (TextUtils.isEmpty(dir)) {
            throw new NullPointerException("文件路径不能为空");
        }

        File file = new File(dir).getParentFile();
        long availableSpace = 0;
        try {
            // A missing parent directory, or a null parent caught below, leaves availableSpace at
            // 0, so the check fails for any non-negative length.
            if (file.exists()) {
                StatFs stats = new StatFs(file.getPath());
                // Older APIs offer only int getters. blockSize is widened to long, so the product
                // does not overflow.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    long blockSize = stats.getBlockSize();
                    availableSpace = blockSize * stats.getAvailableBlocks();
                } else {
                    long blockSize = stats.getBlockSizeLong();
                    availableSpace = blockSize * stats.getAvailableBlocksLong();
                }

            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Example: a length of 1,000,000 needs more than 1,010,240 free bytes.
        return availableSpace > length + 1024 * 10;
    }


    /**
     * 按单位格式化数字
     *
     * @param count   值计数
     * @param unit    单位（用于判断需要用哪个字符资源的取值）
     * @param resId1  当传入的值小于单位值，则用此资源格式化string
     * @param resId2  当传入的值不小于单位值，则用此资源格式化string
     * @param divided 是否将结果除以单位
     */
    public static String formatNumber(Context context, long count, long unit, int resId1, int resId2, boolean divided) {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        // Counts below unit are formatted with resId1 as the raw number.
        if (count < unit) {
            return context.getResources().getString(resId1, String.valueOf(count));
        }

        if (divided) {
            // Integer division truncates: a count of 25600 with unit 10000 is formatted as "2".
            count = count / unit;
            return context.getResources().getString(resId2, String.valueOf(count));
        } else {
            return context.getResources().getString(resId2, String.valueOf(count));
        }
    }

    /**
     * 下载次数
     */
    public static String formatDownloadCount1(Context context, long num) {
        // Example: 9999 uses the below-ten-thousand string with "9999", and 25600 uses the v1
        // string with "2".
        return formatNumber(context, num, 10000, R.string.game_download_count_unit_below_ten_thousand, R.string.game_download_count_unit_more_then_ten_thousand_v1, true);
    }

    public static String formatDownloadCount3(Context context, long num) {
        // Same unit and division as formatDownloadCount1, with a different pair of strings; the
        // wrapper below differs only in its second string.
        return formatNumber(context, num, 10000, R.string.game_download_count_unit_more_then_ten_thousand_v3, R.string.game_download_count_unit_more_then_ten_thousand_v4, true);
    }

    public static String formatDownloadCount4(Context context, long num) {
        return formatNumber(context, num, 10000, R.string.game_download_count_unit_more_then_ten_thousand_v3, R.string.game_download_count_unit_more_then_ten_thousand_v5, true);
    }

    /**
     * 订阅数
     */
    public static String formatSubscribeCount1(Context context, long num) {
        return formatNumber(context, num, 10000, R.string.game_subscribe_count_unit_below_ten_thousand, R.string.game_subscribe_count_unit_more_then_ten_thousand_v1, true);
    }
}
