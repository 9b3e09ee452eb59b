/*
 * Extends the default installer so that a downloaded patch is first merged with the installed APK
 * into a full APK, before the normal root or base install runs. onPreInstall reports status 18 and
 * merges via mergePatch using the installed app's file. It then reports 4 on success or 22 on
 * failure, where 22 marks the patch as failed and cancels the download. A successful merge points
 * the task at the merged file and clears its patch flag, so the later install uses the full APK.
 */
package com.download.install;

import com.download.DownloadDbUtils;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.patch.DownloadUtils;
import com.download.patch.PatchHelper;
import com.framework.helpers.AppHelper;
import com.framework.helpers.AppNativeHelper;
import com.framework.utils.FileUtils;

import java.io.File;

/**
 * @简述 补丁包合并 && 安装
 */

public class PatchApkInstaller extends DefaultApkInstaller {

    /**
     * 补丁合并失败时的重试次数
     */
    public static final int PATCH_APPLY_RETRY_TIMES = 3;

    protected PatchApkInstaller(DownloadTask downloadTask) {
        super(downloadTask);
    }

    /**
     * 如果是补丁包，合并补丁
     */
    private boolean applyPatchIfNeeded(DownloadTask task) {
        // Tasks that are not patches succeed without doing anything.
        boolean result = true;
        if (task.isPatch()) {
            File file = AppHelper.getInstalledAppFile(task.getPackageName());
            if (file != null) {
                DownloadLogger.writeLog(mDownloadModel, "本地安装的游戏路径:" + file + ", exist:" + file.exists() + ", canRead:" + file.canRead());
            }
            // A null file from getInstalledAppFile makes mergePatch return false.
            result = mergePatch(file, task);
        }
        return result;
    }


    /**
     * 合并安装包
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean mergePatch(File oldFile, DownloadTask downloadTask) {
        if (oldFile == null || !oldFile.exists()) {
            return false;
        }
        // The installed APK is set read-only before it is used as the merge base.
        oldFile.setReadOnly();
		/* 合并补丁 */
        String patchFileName = downloadTask.getFileName();

        // 补丁合并 输出文件名删除 -patch
        String mergeFileName = patchFileName.replace("-patch", "");
        // mergeFileName is the patch path without "-patch"; e.g. ".../game-patch.apk" becomes
        // ".../game.apk".
        boolean result = false;
        int retryCount = 0;
        // retryCount++ < 3 allows attempts at counts 0, 1 and 2, so at most three merges run, and
        // each attempt rebuilds the output path.
        DownloadLogger downloadLogger = new DownloadLogger(downloadTask);
        // 合并失败的时候重试几次
        while (retryCount++ < 3) {
            // 拆分输出路径为 目录、文件名、扩展名
            int offset = mergeFileName.lastIndexOf('/');
            // For "/sdcard/d/game.apk" the split gives start "/sdcard/d", filename "game.apk",
            // extension "apk" and prefix "game"; a path without a slash leaves all of them empty.
            String start = "";
            String filename = "";
            if (offset > -1) {
                start = mergeFileName.substring(0, offset);
                filename = mergeFileName.substring(offset + 1);
            }
            String extension = "";
            String filenamePrefix = filename;
            int pos = filename.lastIndexOf('.');
            if (pos > -1 && pos < filename.length()) {
                extension = filename.substring(pos+1);
                filenamePrefix = filename.substring(0, pos);
            }
            String mergedFilePath = DownloadUtils.bulidFileNameAndCheckExist(start, filenamePrefix, extension);
            File outputFile = new File(mergedFilePath);
            DownloadLogger.writeLog(downloadTask, "合并后的输出文件路径:" + mergedFilePath + ", exist:" + outputFile.exists() + ", canWrite:" + outputFile.canWrite());
            String storageInfo = DownloadUtils.getStorageInfo();
            long start1 = System.currentTimeMillis();
            DownloadLogger.writeLog(downloadTask, "开始调用AppNativeHelper.applyPatch()方法");
            int ret = AppNativeHelper.applyPatch(oldFile.getPath(), patchFileName, mergedFilePath);
            long duration = System.currentTimeMillis() - start1;
            DownloadLogger.writeLog(downloadTask, "调用AppNativeHelper.applyPatch结束, result:" + ret + ", duration:" + duration);
            // On success the same logger call reports ret 0, with no storage info and no old file.
            // The patch is then deleted and the task is pointed at the merged file, with its patch
            // flag cleared.
            if (ret == 0) {
                downloadLogger.onPatchApplyError(downloadTask, ret, duration, "", null);
                result = true;
                FileUtils.deleteFile(patchFileName);
                downloadTask.setFileName(mergedFilePath);
                downloadTask.setIsPatch(false);
                break;
            } else {
                downloadLogger.onPatchApplyError(downloadTask, ret, duration, storageInfo, oldFile);
            }
            // 休息一秒再进行重试
            try {
                DownloadLogger.writeLog(downloadTask, "合并失败 sleep 1秒后重试");
                // The one-second pause also runs after the last failed attempt; an interrupt only
                // cuts the pause short.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        return result;
    }


    @Override
    protected void onNext(Integer value) {
        // Statuses 4, 18 and 22 are handled here because the base onNext would map each of them to
        // status 5. Status 18 is also written to the database at once, before the merge starts.
        // Anything else, such as 17, goes to the base class.
        switch (value) {
            case 4:
                mDownloadModel.setStatus(4);
                break;
            case 22:
                DownloadLogger.writeLog(mDownloadModel, "补丁合并失败, 删除下载任务");
                PatchHelper.setPatchFailure(mDownloadModel);
                DownloadManager.getInstance().cancelDownload(mDownloadModel, true);
                break;
            case 18:
                mDownloadModel.setStatus(18);
                DownloadDbUtils.updateInfo(mDownloadModel);
                break;
            default:
                super.onNext(value);
        }
    }

    @Override
    protected void onPreInstall() {
        if (mDownloadModel.isPatch()) {
            DownloadLogger.writeLog(mDownloadModel, "开始进行补丁文件合并");
            onNext(18);
            // The model itself is passed, so a successful merge updates its file name and patch
            // flag before the install step reads them.
            boolean ret = applyPatchIfNeeded(mDownloadModel);
            DownloadLogger.writeLog(mDownloadModel, "补丁文件合并结束 result:" + ret);
            onNext(ret ? 4 : 22);
        }

        // Runs after the merge, so a root install sets status 17 only once the merged file is in
        // place.
        super.onPreInstall();

    }
}
