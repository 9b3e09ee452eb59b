/*
 * Tracks each install this app starts and later decides whether it succeeded, keeping the records
 * as JSON strings in the config store. notifyStartInstall adds or replaces a pending record (type
 * -1). notifyInstalled is called with a package name, or with an empty name when an activity
 * resumes after an install began, and checks pending records against the installed packages. A
 * record settles as success when a higher version with the expected MD5 is installed, as failure
 * when the MD5 differs, or as a channel failure when a channel or OEM variant was installed
 * instead. Both entry points leave the main thread, then run under the instance lock.
 */
package com.download.install;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.download.DownloadConfigKey;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.tr.service.ActivityLifecycleAdapter;
import com.download.patch.DownloadUtils;
import com.framework.config.ConfigHelper;
import com.framework.helpers.AppHelper;
import com.framework.utils.AnalyticsEvents;
import com.framework.utils.AppContext;
import com.framework.utils.TaskUtil;

import common.collection.TaskMap;
import common.log.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * 应用安装结果管理器，1. 监听应用是否安装完毕，2. 应用是否安装成功 3. 应用安装失败时上传安装失败日志
 */

public class InstallManager {

    public static final int TYPE_INSTALL_SUCCESS = 0;
    public static final int TYPE_INSTALL_FAILURE = 1;
    /**
     * 联运包类型的安装失败
     */
    public static final int TYPE_INSTALL_FAILURE_CHANNEL = 2;
    public static final String PERSISTENCE_STORE_KEY = "PERSISTENCE_STORE_KEY";
    public static final String CHANNEL_PACKAGE_NAME_SUFFIX = ".m4399";
    public static final int MAX_RECORD = 100;
    /**
     * Maps a lowercase substring of Build.MODEL to the suffix that findInstalledPackage appends to
     * a stripped channel name.
     */
    private static HashMap<String, String> OEM_PACKAGE_SUFFIXES = new HashMap<String, String>();

    private static String DEVICE_INFO = "";

    static {
        OEM_PACKAGE_SUFFIXES.put("xiaomi", "mi");
        OEM_PACKAGE_SUFFIXES.put("vivo", "vivo");
        OEM_PACKAGE_SUFFIXES.put("oppo", "nearme.gamecenter");
        DEVICE_INFO = Build.BRAND + Build.VERSION.RELEASE;
    }

    /**
     * Filled lazily by getInstallRecords, oldest record first, since new records are appended at
     * the end.
     */
    List<InstallTask> installRecords;

    /**
     * Set when an install starts and cleared when a check runs, so a resumed activity triggers a
     * check only after an install was started.
     */
    private volatile boolean installing;

    private InstallManager() {
        AppContext.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                // 检测应用安装结果
                if (installing) {
                    installing = false;
                    checkAllInstalled();
                }
            }
        });
    }

    public static InstallManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Empty entries and entries that fail to parse are dropped, so one bad entry does not block
     * the rest.
     */
    List<InstallTask> loadInstallRecords() {
        List<String> listData = ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_INSTALL_RECORD);
        if (null == listData) {
            return new ArrayList<>();
        }
        List<InstallTask> records = new ArrayList<>(listData.size());
        for (String i : listData) {
            if (TextUtils.isEmpty(i)) {
                continue;
            }
            InstallTask task = new InstallTask();
            if (task.parseRecord(i)) {
                records.add(task);
            }
        }
        return records;
    }

    public void checkAllInstalled() {
        notifyInstalled("");
    }

    /**
     * Scans from the newest record back and skips pending ones (type -1). An empty list, or one
     * with only pending records, counts as success.
     */
    public boolean isLastInstallSuccess() {
        List<InstallTask> records = getInstallRecords();
        if (records.isEmpty()) {
            return true;
        }
        for (int i = records.size() - 1; i >= 0; i--) {
            InstallTask task = records.get(i);
            if (task.type == -1) {
                continue;
            }
            return task.type == TYPE_INSTALL_SUCCESS;
        }
        return true;
    }

    /**
     * An empty name checks every pending record.
     */
    public void notifyInstalled(final String packageName) {
        if (null == packageName) {
            return;
        }
        installing = false;
        // When called on the main thread, the work is re-posted to a background task, because the
        // checks query package info and hash APK files.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskUtil.async(new Runnable() {
                @Override
                public void run() {
                    notifyInstalled(packageName);
                }
            });
            return;
        }
        synchronized (this) {
            try {
                Logger2.d("监听到应用安装完成, 包名：%s", packageName);
                boolean changed = false;
                List<InstallTask> records = getInstallRecords();
                for (InstallTask i : records) {
                    // Only pending records are checked; settled ones keep their result.
                    if (null == i || i.type != -1) {
                        continue;
                    }
                    // 匹配包名，根据包名是否相等必须包含关系来
                    if (matchesRecord(packageName, i)) {
                        Logger2.d("查找到本地安装记录 %s", i);
                        // checkInstallResult is evaluated before changed, so every matching record
                        // is still checked after an earlier one has changed.
                        if (checkInstallResult(i) || changed) {
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    saveInstallRecords(records);
                }
            } catch (Throwable e) {
                Logger2.e(e);
            }
        }
    }

    public void notifyStartInstall(final DownloadTask downloadTask) {
        if (null == downloadTask) {
            return;
        }
        final String packageName = downloadTask.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Set on the calling thread, before any thread hop.
        installing = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskUtil.async(new Runnable() {
                @Override
                public void run() {
                    notifyStartInstall(downloadTask);
                }
            });
            return;
        }
        synchronized (this) {
            try {
                Logger2.d("监听到应用安装, 包名：%s，路径：%s", packageName, downloadTask.getFileName());
                List<InstallTask> records = getInstallRecords();
                InstallTask record;
                for (int i = 0; i < records.size(); ++i) {
                    record = records.get(i);
                    // Only a pending record for the same package is replaced. Settled ones stay as
                    // history, and the new record is appended instead.
                    if (packageName.equals(record.installingPackageName) && record.type == -1) {
                        // 保证相同包名覆盖
                        Logger2.d("覆盖已存在的安装记录, %s", record);
                        records.set(i, new InstallTask(downloadTask));
                        Logger2.d("新安装记录, %s", records.get(i));
                        saveInstallRecords(records);
                        return;
                    }
                }
                records.add(new InstallTask(downloadTask));
                saveInstallRecords(records);
            } catch (Throwable e) {
                Logger2.e(e);
            }
        }
    }

    /**
     * Trimming to MAX_RECORD happens only on the first load. Records appended later are saved
     * untrimmed and are dropped on a later load.
     */
    List<InstallTask> getInstallRecords() {
        if (installRecords == null) {
            installRecords = loadInstallRecords();
            // 只保留最新的 MAX_RECORD 条记录
            while (installRecords.size() > MAX_RECORD) {
                installRecords.remove(0);
            }
        }
        return installRecords;
    }

    /**
     * Works like isLastInstallSuccess(), but a non-empty name limits the scan to records for that
     * exact package; an empty or null name matches every record.
     */
    public boolean isLastInstallSuccess(String packageName) {
        List<InstallTask> records = getInstallRecords();
        if (records.isEmpty()) {
            return true;
        }
        // 下载(返回)->进入游戏(安装完毕)->最后一次安装记录
        for (int i = records.size() - 1; i >= 0; i--) {
            InstallTask task = records.get(i);
            if (task.type == -1) {
                continue;
            }
            if (!TextUtils.isEmpty(packageName) && !packageName.equals(task.installingPackageName)) {
                continue;
            }

            return task.type == TYPE_INSTALL_SUCCESS;
        }
        return true;
    }

    /**
     * Serializes every record, refreshing its code_msg first, and overwrites the whole stored
     * list.
     */
    void saveInstallRecords(List<InstallTask> records) {
        if (null == records) {
            return;
        }
        List<String> json = new ArrayList<>();
        for (InstallTask record : records) {
            json.add(record.toSaveString());
        }
        Logger2.d("更新本地发起安装记录 %s", json);
        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_INSTALL_RECORD, json);
    }

    /**
     * Returns the name up to and including the dot before the channel suffix, or null when the
     * name does not end with it; e.g. "com.game.m4399" gives "com.game.".
     */
    static String stripChannelSuffix(String packageName) {
        String oldName = null;
        int offset = packageName.lastIndexOf(CHANNEL_PACKAGE_NAME_SUFFIX);
        if (offset != -1 && packageName.endsWith(CHANNEL_PACKAGE_NAME_SUFFIX)) {
            oldName = packageName.substring(0, offset + 1);
        }
        return oldName;
    }

    /**
     * Returns true only when the result is settled. It returns false while the package is missing
     * or its version is not above the pre-install version, so the record stays pending. With a
     * higher version, a stored download MD5 that differs from the installed APK's MD5 marks a
     * failure; an empty stored MD5 or a match marks success.
     */
    boolean checkInstalledPackage(InstallTask task) {
        // 先尝试精确判断
        PackageInfo packageInfo = AppHelper.getInstalledApp(task.installingPackageName);
        Logger2.d("根据全包名查找已安装应用 %s , 结果：%s", task.installingPackageName, packageInfo);
        if (null == packageInfo) {
            return false;
        }
        Logger2.d("当前已安装的版本号 %s , 发起安装时的版本 %s ", packageInfo.versionCode, task.beforeVersionCode);
        // 和发起安装时判断应用版本比较
        if (packageInfo.versionCode <= task.beforeVersionCode) {
            return false;
        } else {
            File apkFile = new File(packageInfo.applicationInfo.sourceDir);
            String md5 = DownloadUtils.getFileMd5(apkFile);
            task.afterMd5 = md5;
            // 校验md5
            if (!TextUtils.isEmpty(task.installingMd5) && !task.installingMd5.equals(md5)) {
                String content;
                Logger2.i("检测到新安装的应用MD5与下载的文件MD5不一致，发送失败日志");
                content = readApkComment(apkFile);
                task.markResult(TYPE_INSTALL_FAILURE, packageInfo, content);
                showInterceptToast("安装md5不一致");
                AnalyticsEvents.onEvent("ad_download_install_failure", "type", "包名一致但md5值不一致", "model", DEVICE_INFO);
            } else {
                Logger2.i("检测到新安装的应用MD5与下载的文件MD5一致，发送成功日志");
                // 校验md5成功
                task.markResult(TYPE_INSTALL_SUCCESS, packageInfo, "");
            }
        }
        DownloadLogger.onInstallFinish(task);
        return true;
    }

    /**
     * Keeps only non-system packages, keyed by package name. If listing fails, the error is logged
     * and the packages gathered so far are returned.
     */
    static TaskMap<String, PackageInfo> getInstalledPackageMap() {
        PackageManager pm = AppContext.getApplication().getPackageManager();
        TaskMap<String, PackageInfo> packages = new TaskMap<>();
        try {
            for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
                // 只保留非系统应用
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    packages.put(info.packageName, info);
                }
            }
        } catch (Throwable e) {
            Logger2.e(e.toString());
        }
        return packages;
    }

    /**
     * Works only for names with the channel suffix. E.g. "com.game.m4399" first looks for an
     * installed user package starting with "com.game."; then, on a model containing "vivo", it
     * asks for "com.game.vivo".
     */
    static PackageInfo findInstalledPackage(String packageName) {
        // 1. 查找联运包
        // 2. 查找机型适配包
        String pn = stripChannelSuffix(packageName);
        if (pn == null) {
            return null;
        }
        for (Map.Entry<String, PackageInfo> kv : getInstalledPackageMap().entrySet()) {
            // The first entry in the map's iteration order that shares the prefix wins.
            if (kv.getKey().startsWith(pn)) {
                return kv.getValue();
            }
        }
        PackageManager pm = AppContext.getApplication().getPackageManager();

        // HashMap order is unspecified, so when the model matches several keys the order of
        // attempts is not fixed. A missing package is logged and the next key is tried.
        Iterator<Map.Entry<String, String>> it = OEM_PACKAGE_SUFFIXES.entrySet().iterator();
        String model = Build.MODEL.toLowerCase();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (model.contains(entry.getKey())) {
                try {
                    return pm.getPackageInfo(pn + entry.getValue(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger2.e(e.toString());
                }
            }
        }
        return null;
    }

    /**
     * 是否是错误的安装包，例如联运包
     */
    static boolean handleChannelPackage(InstallTask installTask) {
        // A variant counts as an intercepted install when nothing was installed before
        // (beforeVersionCode 0). It also counts when its version is higher and its package name
        // equals the one recorded before the install.
        PackageInfo p = findInstalledPackage(installTask.installingPackageName);
        Logger2.i("联运包查找结果为 %s", p);
        if (null == p) {
            return false;
        }

        if (installTask.beforeVersionCode != 0
                && (p.versionCode <= installTask.beforeVersionCode
                || !p.packageName.equals(installTask.beforePackageName))) {
            return false;
        }

        Logger2.i("安装包被手机系统拦截 发送一条安装失败日志");
        // The channel field gets the short name, e.g. "mi" from "com.game.mi".
        installTask.markResult(TYPE_INSTALL_FAILURE_CHANNEL, p, getSimpleName(p.packageName));
        DownloadLogger.onInstallFinish(installTask);

        showInterceptToast("安装其他渠道联运包");
        AnalyticsEvents.onEvent("ad_download_install_failure", "type", "包名不一致", "model", DEVICE_INFO);
        return true;
    }

    /**
     * Shows a long toast on the main thread, only while SHOW_TOAST_WHEN_INSTALL_INTERCEPTED is on.
     */
    private static void showInterceptToast(final String msg) {
        //判断showToast开关
        boolean showToast = ConfigHelper.getValue(DownloadConfigKey.SHOW_TOAST_WHEN_INSTALL_INTERCEPTED);
        if (showToast) {
            TaskUtil.main(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.getApplication(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * An empty name matches every record. Otherwise the name must match exactly or, for a
     * channel-suffixed record, start with the stripped prefix; e.g. record "com.game.m4399"
     * matches "com.game.mi".
     */
    boolean matchesRecord(String packageName, InstallTask record) {
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }
        if (packageName.equals(record.installingPackageName)) {
            return true;
        }
        String pn = stripChannelSuffix(record.installingPackageName);
        if (pn == null) {
            return false;
        }
        return packageName.startsWith(pn);
    }

    /**
     * Tries the exact package first, and the channel or OEM variant only when that check leaves
     * the record pending.
     */
    boolean checkInstallResult(InstallTask task) {
        if (checkInstalledPackage(task)) {
            return true;
        }
        if (handleChannelPackage(task)) {
            return true;
        }
        return false;
    }

    String readApkComment(File apkFile) {
        String comment = "";
        // Below KitKat the file is not opened and an empty string is returned; an IOException is
        // logged and swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return comment;
        }
        try {
            ZipFile zipFile = new ZipFile(apkFile);
            zipFile.getComment();
            zipFile.close();
        } catch (IOException e) {
            Logger2.w(e);
        }
        return comment;
    }

    /**
     * 获取简化包名
     */
    static String getSimpleName(String packageName) {
        // Returns the text after the last dot. A name with no dot, or ending in one, is returned
        // whole; e.g. "abc." stays "abc.".
        int offset = packageName.lastIndexOf('.');
        if (offset != -1 && offset < packageName.length() - 1) {
            return packageName.substring(offset + 1);
        } else {
            return packageName;
        }
    }

    /**
     * Holder idiom: the singleton, and with it the lifecycle callback registration, is created on
     * the first getInstance call.
     */
    private static class InstanceHolder {
        static final InstallManager INSTANCE = new InstallManager();
    }
}
