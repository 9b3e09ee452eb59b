/*
 * Decides, before a patch download starts, whether the patch still fits the installed app, and
 * otherwise turns the task into a full download. checkPatchDownload runs its checks in a fixed
 * order and stops at the first one that decides. The checks are: not a patch or already started;
 * app not installed; a recorded patch failure for this MD5; target version already installed;
 * installed version or installed file MD5 differing from what was recorded. setPatchFailure
 * records patch failures in ConfigHelper under the download MD5.
 */
package com.download.patch;

import android.content.pm.PackageInfo;

import com.download.DownloadChangedKind;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.framework.config.ConfigHelper;
import com.framework.config.ConfigValueType;
import com.framework.helpers.AppHelper;

import java.io.File;

import common.log.Logger2;

public class PatchHelper {

    public static void changeToFullDownload(DownloadTask downloadTask) {

        downloadTask.setCurrentBytes(0L);
        downloadTask.setHeaderETag("");
        // Each original value is read from the extras with the current value as fallback, so a
        // missing extra leaves the MD5 or URL unchanged.
        downloadTask.setDownloadMd5(downloadTask.getExtra("download.log.patch.update.apk.original.md5", downloadTask.getDownloadMd5()));
        downloadTask.setDownloadUrl(downloadTask.getExtra("download.log.patch.update.apk.original.url", downloadTask.getDownloadUrl()));
        Object size = downloadTask.getExtra("download.log.patch.update.apk.original.size");
        // A size stored as anything other than an Integer or a Long leaves the total bytes as they
        // were.
        if (size instanceof Integer) {
            downloadTask.setTotalBytes((Integer) size);
        } else if (size instanceof Long) {
            downloadTask.setTotalBytes((Long) size);
        }
        downloadTask.setIsPatch(false);

        downloadTask.setStatus(1);

        DownloadLogger.writeLog("修改下载地址为:{}, 是否增量更新:{}", downloadTask.getDownloadUrl(), downloadTask.isPatch());
    }

    public static void checkPatchDownload(DownloadTask downloadTask) {
        //只处理增量更新
        if (!downloadTask.isPatch()) {
            return;
        }

        // Any progress returns here, so a resumed download keeps its current patch settings and
        // none of the checks below run.
        if (downloadTask.getCurrentBytes() > 0) {
            return;
        }

        PackageInfo packageInfo = AppHelper.getInstalledApp(downloadTask.getPackageName());
        //当前没有安装, 不是增量更新,调用方只要判断是增量更新还是全量下载,进行相应的安装即可
        if (packageInfo == null) {
            return;
        }

        File installFile = AppHelper.getInstalledAppFile(packageInfo.applicationInfo);
        // 当前没有安装,不是增量更新
        if (installFile == null || !installFile.exists()) {
            return;
        }

        // The flag is keyed by the patch's MD5, so once changeToFullDownload swaps in the original
        // MD5, the flag no longer matches this task.
        if (isPatchFailure(downloadTask.getDownloadMd5())) {// 上一次增量更新失败,改为全量下载
            DownloadLogger.writeLog("上一次合并失败, 切换成全量下载");
            changeToFullDownload(downloadTask);
            DownloadManager.getInstance().onNotifDownloadChanged(downloadTask, DownloadChangedKind.PatchFailToFull);
            return;
        }

        // A missing target version defaults to Integer.MAX_VALUE, which only a versionCode of
        // exactly that value reaches.
        int newVersion = downloadTask.getExtra("download.log.patch.update.apk.new.version.code", Integer.MAX_VALUE);
        if (packageInfo.versionCode >= newVersion) {
            DownloadLogger.writeLog("当前已安装最新版本 :{}, 更新游戏状态", packageInfo.versionCode);
            downloadTask.cancel();
            downloadTask.setStatus(5);
            DownloadManager.getInstance().onNotifDownloadChanged(downloadTask, DownloadChangedKind.Installed);
            return;
        }

        // Defaulting to the installed versionCode lets a missing extra pass this check; a recorded
        // 120 with 121 installed switches to a full download.
        int oldVersion = downloadTask.getExtra("download.log.patch.update.apk.version.code", packageInfo.versionCode);
        if (packageInfo.versionCode != oldVersion) {
            DownloadLogger.writeLog("本地安装的版本号已改变");
            DownloadLogger.writeLog("检测时的版本:{}, 当前安装的版本:{}", downloadTask.getExtra("download.log.patch.update.apk.version.code", 0), packageInfo.versionCode);
            DownloadManager.getInstance().onNotifDownloadChanged(downloadTask, DownloadChangedKind.PatchFailToFull);
            changeToFullDownload(downloadTask);
            return;
        }

        String installMd5 = DownloadUtils.getFileMd5(installFile);
        String patchMd5 = downloadTask.getExtra("download.log.patch.update.apk.md5", "");
        // A null MD5 from the installed file never equals, so it also falls back to a full
        // download.
        if (!patchMd5.equals(installMd5)) {
            DownloadLogger.writeLog("本地安装的版本MD5已改变");
            DownloadLogger.writeLog("检测时的MD5:{}, 当前安装的MD5:{}", patchMd5, installMd5);
            changeToFullDownload(downloadTask);
            DownloadManager.getInstance().onNotifDownloadChanged(downloadTask, DownloadChangedKind.PatchFailToFull);
        }
    }

    public static boolean isInstallNewVersion(String packageName, int newVersion) {
        PackageInfo packageInfo = AppHelper.getInstalledApp(packageName);
        if (packageInfo == null) {
            return false;
        }

        return packageInfo.versionCode >= newVersion;
    }

    public static boolean isInstallNewVersion(DownloadTask downloadTask) {
        // Uses the same Integer.MAX_VALUE default as checkPatchDownload, so a missing extra gives
        // false except for that exact versionCode.
        return isInstallNewVersion(downloadTask.getPackageName(), downloadTask.getExtra("download.log.patch.update.apk.new.version.code", Integer.MAX_VALUE));
    }

    public static boolean isPatchFailure(String md5) {
        return (Boolean) ConfigHelper.getValue(ConfigValueType.Boolean, md5, false);
    }

    public static void setPatchFailure(DownloadTask downloadTask) {
        ConfigHelper.setValue(ConfigValueType.Boolean, downloadTask.getDownloadMd5(), true);
        DownloadManager.getInstance().onNotifDownloadChanged(downloadTask, DownloadChangedKind.PatchFail);
        Logger2.i("发送合并失败的通知");
    }
}
