/*
 * Holds one install attempt: the target package, version and MD5 at the start, the installed app's
 * state before and after, and the result type. The type is -1 while pending; InstallManager sets 0
 * for success, 1 for failure and 2 for a channel failure. The fields are mirrored into codeMsg,
 * which sits under "code_msg" inside downloadInfo. toSaveString and getCodeMsg refresh codeMsg
 * from the fields, and parseRecord reads them back from a saved string. A record is built from a
 * DownloadTask when an install starts, or built empty and then filled by parseRecord.
 */
package com.download.install;

import android.content.pm.PackageInfo;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.patch.DownloadUtils;
import com.framework.helpers.AppHelper;
import com.framework.utils.JsonUtils;

import common.log.Logger2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示一次应用安装, 本地记录此行为
 */

public class InstallTask {
    /**
     * 安装的包名
     */
    String installingPackageName = "";
    /**
     * 安装的版本
     */
    int installingVersionCode;
    /**
     * 安装的包路径md5
     */
    String installingMd5 = "";
    /**
     * 安装时间
     */
    long installingTime;
    /**
     * 安装前应用版本号
     */
    int beforeVersionCode;
    /**
     * 安装前包名
     */
    String beforePackageName = "";
    /**
     * 安装前应用安装时间
     */
    long beforeTime;
    /**
     * 安装后应用版本号
     */
    int afterVersionCode;
    /**
     * 安装后包名
     */
    String afterPackageName = "";
    /**
     * 安装后安装包md5值
     */
    String afterMd5 = "";
    /**
     * 安装后应用安装时间
     */
    long afterTime;
    /**
     * 渠道
     */
    String afterChannel = "";

    /**
     * 安装记录对应下载任务的详情
     */
    JSONObject downloadInfo;
    /**
     * Mirror of the fields, written by fillCodeMsg; null in a task built by the no-arg constructor
     * until parseRecord succeeds.
     */
    JSONObject codeMsg;
    /**
     * Stays -1 until markResult settles the record.
     */
    int type = -1;

    public InstallTask(DownloadTask downloadTask) {
        String packageName = downloadTask.getPackageName();
        installingPackageName = packageName;
        installingVersionCode = AppHelper.getVersionCodeByApkPath(downloadTask.getFileName());
        installingMd5 = downloadTask.getDownloadMd5();
        installingTime = System.currentTimeMillis();
        // When the exact package is absent, a channel or OEM variant is looked up so its version
        // can serve as the baseline.
        PackageInfo packageInfo = AppHelper.getInstalledApp(packageName);
        if (packageInfo == null) {
            packageInfo = InstallManager.findInstalledPackage(packageName);
        }
        if (packageInfo != null) {
            beforeVersionCode = packageInfo.versionCode;
            beforePackageName = packageInfo.packageName;
            File file = new File(packageInfo.applicationInfo.sourceDir);
            // Last-modified time of the installed APK file, used as the pre-install time.
            beforeTime = file.lastModified();
        }

        codeMsg = new JSONObject();
        fillCodeMsg(codeMsg);
        downloadInfo = new JSONObject();
        DownloadLogger.fillDownloadInfo(downloadTask, downloadInfo);
        // toSaveString relies on this nested object being the same codeMsg that it refills before
        // serializing downloadInfo.
        JsonUtils.putObject("code_msg", codeMsg, downloadInfo);
    }

    /**
     * Used by loadInstallRecords together with parseRecord, which sets downloadInfo and codeMsg.
     */
    public InstallTask() {
    }

    /**
     * Refreshes codeMsg from the fields, so the saved JSON holds the current result and a new
     * invokeInstallTime.
     */
    String toSaveString() {
        fillCodeMsg(codeMsg);
        return downloadInfo.toString();
    }

    public JSONObject getCodeMsg() {
        fillCodeMsg(codeMsg);
        return codeMsg;
    }

    /**
     * 获取下载详情
     */
    public JSONObject getDownloadInfo() {
        return downloadInfo;
    }

    @Override
    public String toString() {
        return "InstallRecord{" +
                "installingPackageName='" + installingPackageName + '\'' +
                ", installingVersionCode=" + installingVersionCode +
                ", installingMd5='" + installingMd5 + '\'' +
                ", beforeVersionCode=" + beforeVersionCode +
                ", beforePackageName='" + beforePackageName + '\'' +
                ", beforeTime=" + beforeTime +
                ", downloadInfo=" + downloadInfo +
                ", codeMsg=" + codeMsg +
                ", type=" + type +
                '}';
    }

    /**
     * afterMd5 is computed here only when checkInstalledPackage has not already set it, so the
     * same APK is not hashed twice.
     */
    void markResult(int result, PackageInfo packageInfo, String channel) {
        type = result;
        afterVersionCode = packageInfo.versionCode;
        File file = new File(packageInfo.applicationInfo.sourceDir);
        if (afterMd5 == null || afterMd5.isEmpty()) {
            afterMd5 = DownloadUtils.getFileMd5(file);
        }
        afterTime = file.lastModified();
        afterChannel = channel;
    }

    void fillCodeMsg(JSONObject codeMsg) {
        JsonUtils.putObject("installingPackageName", installingPackageName, codeMsg);
        JsonUtils.putObject("installingVersionCode", installingVersionCode, codeMsg);
        JsonUtils.putObject("installingMd5", installingMd5, codeMsg);
        JsonUtils.putObject("installingTime", installingTime, codeMsg);
        // Before-install fields are written only when a previous version was found; otherwise they
        // are left out.
        if (beforeVersionCode > 0) {
            JsonUtils.putObject("beforeVersionCode", beforeVersionCode, codeMsg);
            JsonUtils.putObject("beforePackageName", beforePackageName, codeMsg);
            JsonUtils.putObject("beforeTime", beforeTime, codeMsg);
        }
        JsonUtils.putObject("afterVersionCode", afterVersionCode, codeMsg);
        JsonUtils.putObject("afterPackageName", afterPackageName, codeMsg);
        JsonUtils.putObject("afterMD5", afterMd5, codeMsg);
        JsonUtils.putObject("afterTime", afterTime, codeMsg);
        JsonUtils.putObject("afterChannel", afterChannel, codeMsg);
        // Stamped with the current time on every refill, so each save or getCodeMsg call moves it
        // forward.
        JsonUtils.putObject("invokeInstallTime", System.currentTimeMillis(), codeMsg);

        JsonUtils.putObject("type", type, codeMsg);
    }

    /**
     * Returns false on malformed JSON or a missing code_msg object, and loadInstallRecords then
     * drops the record. Fields assigned before the exception keep their new values.
     */
    boolean parseRecord(String json) {
        try {
            downloadInfo = new JSONObject(json);
            codeMsg = downloadInfo.getJSONObject("code_msg");
            installingPackageName = JsonUtils.getString("installingPackageName", codeMsg);
            installingVersionCode = JsonUtils.getInt("installingVersionCode", codeMsg);
            installingMd5 = JsonUtils.getString("installingMd5", codeMsg);
            installingTime = JsonUtils.getLong("installingTime", codeMsg);

            beforeVersionCode = JsonUtils.getInt("beforeVersionCode", codeMsg);
            beforePackageName = JsonUtils.getString("beforePackageName", codeMsg);
            beforeTime = JsonUtils.getLong("beforeTime", codeMsg);

            afterVersionCode = JsonUtils.getInt("afterVersionCode", codeMsg);
            afterPackageName = JsonUtils.getString("afterPackageName", codeMsg);
            afterMd5 = JsonUtils.getString("afterMD5", codeMsg);
            afterTime = JsonUtils.getLong("afterTime", codeMsg);
            afterChannel = JsonUtils.getString("afterChannel", codeMsg);
            type = JsonUtils.getInt("type", codeMsg);
            return true;
        } catch (JSONException e) {
            Logger2.w(e);
        }
        return false;
    }
}
