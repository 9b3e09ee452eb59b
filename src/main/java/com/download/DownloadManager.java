/*
 * Keeps one registry of download tasks per process, keyed by package name. It stores tasks through
 * DownloadDbUtils and DownloadDatabase and hands tasks that can run to DownloadDispatcher. The
 * single instance is built lazily under a class lock. Its constructor subscribes to network
 * changes and to package add and remove broadcasts. Only in the process named by the
 * ALLOW_DOWNLOAD_PROCESS manifest meta-data does it reload stored tasks and resubmit them by
 * status. On mobile data, Wi-Fi-only tasks are paused and marked with the "wait_wifi_state" or
 * "resume_download" extra so that a later Wi-Fi event can resume them.
 */
package com.download;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Process;
import android.text.TextUtils;

import com.download.database.DownloadDatabase;
import com.download.install.InstallManager;
import com.download.log.DownloadFileLog;
import com.download.log.Logger;
import com.download.patch.DownloadUtils;
import com.framework.config.ConfigHelper;
import com.framework.helpers.AppHelper;
import com.framework.manager.network.NetworkStatus;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.swapper.SwapperManager;
import com.framework.utils.AppContext;
import com.framework.utils.FileUtils;
import com.framework.utils.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import common.collection.TaskMap;
import common.log.Logger2;

/**
 * 下载管理器
 */
public class DownloadManager {

    /**
     * Assigned only inside initDownloadManager under the class lock; getInstance reads it without
     * the lock and takes the locked path only while it is null.
     */
    private static DownloadManager instance;

    /**
     * A listener registered during a callback is not called in that round, because
     * onNotifDownloadChanged iterates over an array copy of this list.
     */
    private List<DownloadChangedListener> listeners = new ArrayList<>();

    /**
     * Holds at most one task per package name; addDownloadTask keeps the existing entry for a
     * duplicate name, and cancelDownload is the only method here that removes entries.
     */
    private TaskMap<String, DownloadTask> downloadMap = new TaskMap<>();

    /**
     * Set in the constructor to a file-backed sink and replaced by any later registerLogger call.
     */
    private Logger logger;

    /**
     * 下载错误拦截器
     */
    private DownloadErrorInterceptor errorInterceptor;

    //是否正在初始化
    private boolean initializing;

    //允许执行下载的进程
    private static String allowedDownloadProcess = "";

    /**
     * Runs only from initDownloadManager, so the network listener and the package receiver are
     * registered in every process that calls getInstance, including processes where
     * initDownloadData is skipped.
     */
    private DownloadManager() {
        //监听网络变化
        NetworkStatusManager.addNetworkChangeListener(new NetworkStatusManager.NetworkChange() {
            @Override
            public void change(NetworkStatus newStatus) {
                // Runs against the live task map, so tasks added or cancelled before the event are
                // seen.
                onNetworkChanged(newStatus);
            }
        });
        InstallManager.getInstance().checkAllInstalled();
        // Installs and removals of packages reach the tasks
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and an IntentFilter with no data scheme would
        // not match them.
        packages.addDataScheme("package");
        AppContext.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent still carries the scheme prefix here; onApkChanaged strips it before
                // dispatching on the action.
                onApkChanaged(intent);
            }
        }, packages);
        // The download logs are kept in one file of the app until the host registers its own sink
        final String logPath = new File(AppContext.getApplication().getFilesDir(), "download_logs").getPath();
        // Every log entry opens a new DownloadFileLog on the same path and writes the entry's
        // toString with the flag true.
        registerLogger(log -> new DownloadFileLog(logPath).write(log.toString(), true));
    }

    /**
     * 执行删除操作
     *
     * @param packageName 被卸载的包名
     */
    private void onPackageRemoved(String packageName) {
        // Empty names return at once.
        if (TextUtils.isEmpty(packageName)) return;
        DownloadTask downloadTask = getDownloadInfo(packageName);
        // Only tasks for which isInstalledTask holds are touched. If the package file is still on
        // disk, the task moves to status 4; otherwise it is cancelled, which also removes its map
        // entry and database row.
        if (downloadTask != null && downloadTask.isInstalledTask()) {
            File file = new File(downloadTask.getFileName());
            if (file.exists()) {
                downloadTask.setStatus(4);
            } else {
                cancelDownload(downloadTask);
            }
        }
    }

    /**
     * 判断当前进程是否下载进程
     */
    public static boolean checkCurrentProcess() {
        Context context = AppContext.getApplication();
        // The value is cached in the static field once read, so later calls skip the
        // PackageManager lookup.
        if (TextUtils.isEmpty(allowedDownloadProcess)) {
            // 解析元数据
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // When applicationInfo or metaData is missing, the error is logged and the
                // process is not treated as the download process.
                if (applicationInfo == null || applicationInfo.metaData == null
                        || !applicationInfo.metaData.containsKey("ALLOW_DOWNLOAD_PROCESS")) {
                    Logger2.e("在AndroidManifest.xml 文件中添加一条  meta-data name=\"ALLOW_DOWNLOAD_PROCESS\" value=\"packageName\" 的配置");
                    // Returns before the field is assigned, so the next call repeats the meta-data
                    // lookup.
                    return false;
                }
                allowedDownloadProcess = (String) applicationInfo.metaData.get("ALLOW_DOWNLOAD_PROCESS");
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.e(e);
            }
        }
        // An empty value also covers the case where NameNotFoundException was caught above.
        if (TextUtils.isEmpty(allowedDownloadProcess)) return false;
        //校验进程
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取运行的进程
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) return false;
        // The current process is found by matching its pid in the running-process list; only then
        // is its name compared.
        int mypid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcesses) {
            if (appProcessInfo.pid == mypid) {
                String processName = appProcessInfo.processName;
                // The check asks whether the configured value equals the current process name.
                if (allowedDownloadProcess.equals(processName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取apk文件的版本号
     *
     * @param filePath apk文件路径
     * @return 版本号，读取失败时为0
     */
    public static int getApkVersionCode(String filePath) {
        int versionCode = 0;
        try {
            PackageManager pm = AppContext.getApplication().getPackageManager();
            // getPackageArchiveInfo returns null for a file it cannot parse; the next line then
            // throws, and the catch leaves the result at 0.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (Exception ex) {
            Logger2.w(ex);
        }
        return versionCode;
    }

    /**
     * 获取下载管理类的实例
     */
    public static DownloadManager getInstance() {
        // A racing caller may pass this check too, but initDownloadManager checks again under the
        // lock.
        if (instance == null) {
            initDownloadManager();
        }
        return instance;
    }

    /**
     * 初始化下载信息
     */
    public static void initDownloadManager() {
        synchronized (DownloadManager.class) {
            if (instance == null) {
                // The field is assigned before initDownloadData runs, so getInstance calls made
                // during that reload return this object instead of starting a second
                // initialisation.
                instance = new DownloadManager();
                //只有下载进程才执行补提交任务
                if (DownloadManager.checkCurrentProcess()) {
                    instance.initDownloadData();
                }
            }
        }
    }

    /**
     * 添加新的下载任务
     *
     * @param info 下载信息
     */
    public synchronized void addDownloadTask(DownloadTask info) {
        // A null task is ignored silently, while an empty URL throws.
        if (info == null) {
            return;
        }
        if (TextUtils.isEmpty(info.getDownloadUrl())) {
            throw new IllegalArgumentException("URL should not be empty");
        }
        // For a package already in the map, nothing is stored or notified, but the network check
        // and dispatch below still run on the passed-in object.
        if (!downloadMap.containsKey(info.getPackageName())) {
            downloadMap.put(info.getPackageName(), info);

            long id = DownloadDbUtils.insertDownloadInfo(info);
            // A negative insert result leaves the task's id unchanged.
            if (id >= 0) {
                info.setId(id);
            }
            onNotifDownloadChanged(info, DownloadChangedKind.Add);
        }

        //设置wifi任务会下下载
        Boolean wifi = NetworkStatusManager.getCurrentNetwork().networkMobile();
        Boolean isFlowDow = ConfigHelper.getValue(DownloadConfigKey.IS_WIFI_DOWNLOAD);
        // The task is held back only when IS_WIFI_DOWNLOAD is on, networkMobile() is true and the
        // task is Wi-Fi-only. For example, a Wi-Fi-only task added on mobile data with the flag on
        // goes to status 21 and waits for resumeWifiDownloads; any other combination dispatches at
        // once.
        if (!isFlowDow || !wifi || !info.isOnlyWifi()) {
            //请求下载
            DownloadDispatcher.request(info);
        } else {
            // This extra later tells onNetworkChanged to put the task back to status 21 rather
            // than set the resume flag.
            info.putExtra("wait_wifi_state", 1);
            info.setStatus(21);
        }
    }

    /**
     * 添加下载信息改变监听器
     */
    public void addDownloadTaskChangeListener(DownloadChangedListener listener) {
        // Uses equals, so registering the same listener again has no effect.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * 取消下载
     */
    public synchronized boolean cancelDownload(DownloadTask info) {
        // Also deletes the downloaded file and its "log_file" and "tr_file" extras.
        return cancelDownload(info, true);
    }

    /**
     * 获取下载错误拦截器
     */
    public DownloadErrorInterceptor getDownloadErrorInterceptor() {
        return errorInterceptor;
    }

    /**
     * 获取下载信息
     *
     * @param packageName 包名
     */
    public DownloadTask getDownloadInfo(String packageName) {
        // Returns null when no task is stored for that package.
        return downloadMap.get(packageName);
    }

    /**
     * 获取下载消息列表
     */
    public TaskMap<String, DownloadTask> getDownloads() {
        // Returns the field itself, so callers iterate the live map.
        return downloadMap;
    }

    /**
     * 获取日志
     */
    public Logger getLogger() {
        return this.logger;
    }

    /**
     * 正在运行的数量
     */
    public int getRuningSize() {
        int count = 0;
        for (DownloadTask downloadTask : downloadMap.values()) {
            // Tasks whose visibility is not 1 are left out of the count even while running.
            if (downloadTask.isRuningTask() && downloadTask.getVisibility() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 获取正在运行的分配内存
     */
    public DownloadMemoryStats getRunningTaskAllocMemory() {
        DownloadMemoryStats mDownloadMemory = new DownloadMemoryStats();
        for (DownloadTask downloadTask : downloadMap.values()) {
            // Every task in the map is passed, whatever its state; DownloadMemoryStats decides
            // what to count.
            mDownloadMemory.calculateRunningTask(downloadTask);
        }
        return mDownloadMemory;
    }

    /**
     * 初始化需要补充提交的任务
     */
    public synchronized void initDownloadData() {
        // While this flag is true, onNotifDownloadChanged sends nothing. A cancel made through
        // onPackageRemoved during the reload therefore reaches no listener.
        initializing = true;
        // Clearing first makes the reload replace the registry rather than merge into it.
        downloadMap.clear();
        List<DownloadTask> downloadList = DownloadDbUtils.loadDatabaseDownloads();
        if (downloadList != null && downloadList.size() > 0) {
            //处理旧的下载任务,升级了断点续传会用以前的下载框架下载的任务重新下载
            migrateOldDownloadTask(downloadList);

            String currentPackageName = AppContext.getApplication().getPackageName();
            for (DownloadTask downloadTask : downloadList) {
                //补偿当前应用如果已经安装，设置为安装成功
                if (currentPackageName.equals(downloadTask.getPackageName()) &&
                        !TextUtils.isEmpty(downloadTask.getFileName())) {
                    File file = new File(downloadTask.getFileName());
                    // The current app's own package counts as installed only when the downloaded
                    // file exists and its version code equals the running startup version; such a
                    // task is added to the map, handled as installed and not dispatched.
                    if (file.exists() && SwapperManager.getInstance().getStartupConfig().getVersionCode() == getApkVersionCode(downloadTask.getFileName())) {
                        Logger2.d("检测到游戏已经安装完成 %s", downloadTask.getAppName());
                        downloadMap.put(downloadTask.getPackageName(), downloadTask);
                        onPackageAdded(currentPackageName);
                        continue;
                    }
                }

                // Tasks with no package name or no URL are left out of the map entirely.
                if (!TextUtils.isEmpty(downloadTask.getPackageName()) && !TextUtils.isEmpty(downloadTask.getDownloadUrl())) {
                    downloadMap.put(downloadTask.getPackageName(), downloadTask);
                    // Statuses not listed here stay in the map but are not dispatched.
                    switch (downloadTask.getStatus()) {
                        case 0:
                        case 1: //需要信息重新下载
                        case 12:
                        case 13:
                            DownloadDispatcher.request(downloadTask);
                            break;
                        case 5:
                        case 11:
                            // A task in status 5 or 11 whose package is no longer installed goes
                            // through the same path as a removal broadcast.
                            if (!AppHelper.checkInstalled(downloadTask.getPackageName())) {
                                //进行卸载处理
                                onPackageRemoved(downloadTask.getPackageName());
                            }
                            break;
                        case 7:
                            // A missing extra counts as false, so the task is retried.
                            boolean ferr = downloadTask.getExtra("download.server.file.not.found", false);
                            if (ferr) {//404错误的不进行自动重试
                                Logger2.i("404错误的下载任务不进行自动重试");
                            } else {
                                DownloadDispatcher.request(downloadTask);
                            }
                            break;
                        case 18:
                            final DownloadTask task = downloadTask;
                            // Status 18 is dispatched on a background task instead of inline under
                            // this method's lock.
                            TaskUtil.async(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadDispatcher.request(task);
                                }
                            });
                            break;
                    }
                }
            }
        }
        initializing = false;
    }

    /**
     * 升级了断点续传会用以前的下载框架下载的任务重新下载
     *
     * @param downloadList 数据库中的下载任务
     */
    public void migrateOldDownloadTask(List<DownloadTask> downloadList) {
        // The flag is cleared before the loop, so every later call returns here and the migration
        // runs at most once.
        boolean doAction = ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_TASK_MIGRATE);
        if (!doAction) return;
        if (downloadList == null || downloadList.isEmpty()) return;
        // 只处理一次
        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_TASK_MIGRATE, false);
        // 处理升级了断点续传会用以前的下载框架下载的任务重新下载
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadTask downloadTask = downloadList.get(i);
            // Matching tasks restart from zero: status 1, empty ETag, zero bytes and deleted
            // files. initDownloadData then dispatches them through its status 1 case.
            if (downloadTask.isHttpClientDownloadTask()
                    && downloadTask.isRuningTask()) {
                downloadTask.setStatus(1);
                // 清空ETag
                downloadTask.setHeaderETag("");
                downloadTask.setCurrentBytes(0);
                //将之前下载的文件删除
                downloadTask.deleteFiles();
                // Tasks of the ppk extension are also deleted from the database and dropped from
                // the list, so initDownloadData never loads them.
                if ("ppk".equals(DownloadUtils.paseFileExtension(downloadTask.getMimeType()))) {
                    // 将ppk类型的任务删除掉
                    DownloadDatabase.getInstance().delete(downloadTask.getDownloadsUri(), null, null, null);
                    FileUtils.deleteFile((String) downloadTask.getExtra("log_file"));
                    downloadList.remove(i);
                    // Stepping back keeps the element that shifted into slot i from being skipped.
                    // For example, removing index 2 of 5 moves the old index 3 to 2, and i goes to
                    // 1 and then to 2 again.
                    i = i - 1;
                }
            }
        }
    }

    /**
     * 执行广播的操作
     *
     * @param intent 安装或卸载的广播
     */
    public void onApkChanaged(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        //移除前缀
        String dataString = intent.getDataString();
        // Strips the text up to the first colon, turning "package:com.example.app" into
        // "com.example.app"; a string with no colon is kept whole because indexOf returns -1.
        dataString = dataString.substring(dataString.indexOf(":") + 1);
        // Other actions are ignored.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            onPackageAdded(dataString);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            onPackageRemoved(dataString);
        }
    }

    /**
     * 通知下载信息改变了
     *
     * @param info 下载信息
     * @param kind 类型
     */
    public synchronized void onNotifDownloadChanged(DownloadTask info, DownloadChangedKind kind) {
        // Drops the event entirely rather than queueing it for after the reload.
        if (initializing) {
            return;
        }
        //从监听器发出通知
        DownloadChangedListener[] downloadListeners = listeners.toArray(new DownloadChangedListener[listeners.size()]);
        for (DownloadChangedListener l : downloadListeners) {
            l.onDownloadChanged(kind, info);
        }
    }

    /**
     * 暂停正在下载的任务
     */
    public synchronized boolean pauseDownload(DownloadTask info) {
        if (info == null) return false;
        int status = info.getStatus();
        // Only statuses 0, 1 and 2 can be paused. The status is set to 2 before cancel so the
        // cancelled work sees it. The resume flag is cleared here, and onNetworkChanged sets it
        // again after this call returns, so only network-driven pauses stay flagged for
        // resumeWifiDownloads.
        if (status == 1 || status == 0 || status == 2) {
            info.setStatus(2);
            resetResumeFlag(info);
            info.cancel();
            return true;
        }
        return false;
    }

    /**
     * 注册下载任务错误拦截器
     *
     * @param downloadErrorInterceptor 下载任务错误拦截器
     */
    public void registerErrorInterceptor(DownloadErrorInterceptor downloadErrorInterceptor) {
        // Only one interceptor is kept; each call replaces the previous one.
        this.errorInterceptor = downloadErrorInterceptor;
    }

    /**
     * 注册日志接口
     */
    public void registerLogger(Logger l) {
        // Replaces the file sink installed by the constructor.
        this.logger = l;
    }


    /**
     * resume方法,使下载暂停的下载任务能继续下载
     *
     * @param info 指定的下载任务.
     * @return true成功， false当前状态不能继续下载
     */
    public synchronized boolean resumeDownload(DownloadTask info) {
        if (info != null) {
            int status = info.getStatus();
            //不是这些状态的下载直接返回false
            if (status == 3
                    || status == 7
                    || status == 20
                    || status == 2
                    || status == 21
                    || status == 8
                    || status == 9) {
                // resumeWifiDownloads depends on status 21 being accepted here. Statuses 0 and 1
                // are rejected, so a task that is already queued is not requested twice.
                info.setStatus(1);
                DownloadDispatcher.request(info);
                return true;
            }
        }
        return false;
    }

    /**
     * 将老的数据保存到新的数据库里面去
     *
     * @param cursor 旧数据库的游标
     */
    public synchronized void saveDownloadFromOldDb(Cursor cursor) {
        // Each row is converted with the current app's package name. Rows that produce no task are
        // skipped, and the loop carries on.
        cursor.moveToFirst();
        DownloadTask task = null;
        while (!cursor.isAfterLast()) {
            task = DownloadDbUtils.saveOldDownldInfo(cursor, AppContext.getApplication().getPackageName(), null);
            if (task != null) {
                downloadMap.put(task.getPackageName(), task);
                // Unlike initDownloadData, status 7 is requested here without checking the
                // "download.server.file.not.found" extra.
                switch (task.getStatus()) {
                    case 0:
                    case 1:
                    case 7:
                    case 12:
                    case 13:
                        DownloadDispatcher.request(task);
                        break;
                }
            }
            cursor.moveToNext();
        }
        // One Add notification is sent, for the task built from the last row only, and only when
        // that row produced a task.
        if (task != null) {
            onNotifDownloadChanged(task, DownloadChangedKind.Add);
        }
    }

    /**
     * 安装包已安装
     *
     * @param packageName 安装的包名
     */
    private void onPackageAdded(String packageName) {
        if (TextUtils.isEmpty(packageName)) return;
        DownloadTask downloadTask = getDownloadInfo(packageName);
        if (downloadTask != null) {
            // Only statuses 17, 4, 5 and 10 are moved. Another app with auto-clear off ends in 5
            // with its file kept; the current app always ends in 11 with its file deleted.
            if (downloadTask.getStatus() == 17
                    || downloadTask.getStatus() == 4
                    || downloadTask.getStatus() == 5
                    || downloadTask.getStatus() == 10) {
                Boolean clearPackage = ConfigHelper.getValue(DownloadConfigKey.IS_PACKAGE_AUTOCLEAR);
                Context app = AppContext.getApplication();
                int newStatus = 5;
                //开启了自动清除安装包或是当前应用时，删除安装包
                if (clearPackage || packageName.equals(app.getPackageName())) {
                    boolean d = FileUtils.deleteFile(downloadTask.getFileName());
                    Logger2.d("删除安装包 %s, 结果：%s", downloadTask.getFileName(), d);
                    newStatus = 11;
                }
                downloadTask.setStatus(newStatus);
                DownloadDbUtils.updateInfo(downloadTask);
            }
        }
        // InstallManager is told about every non-empty package name, whether or not a task exists
        // for it.
        InstallManager.getInstance().notifyInstalled(packageName);
    }

    /**
     * 取消下载
     *
     * @param downloadTask 下载任务
     * @param deleteFile   是否需要删除下载的文件，true代表删除文件；否则不删除
     * @return true成功， false取消下载失败
     */
    public synchronized boolean cancelDownload(DownloadTask downloadTask, boolean deleteFile) {
        // A task not in the map, including one already cancelled, returns false with no side
        // effects.
        if (downloadTask != null && downloadMap.containsKey(downloadTask.getPackageName())) {
            // Status 6 is set on the object before removal, so code still holding the task sees it
            // as cancelled.
            downloadTask.setStatus(6);
            // 数据库删除当前记录
            downloadMap.remove(downloadTask.getPackageName());
            DownloadDatabase.getInstance().delete(downloadTask.getDownloadsUri(), null, null, null);
            downloadTask.cancel();
            // The extras are cast to String; when deleteFile is false, the files stay on disk
            // while the record is gone.
            if (deleteFile) {
                FileUtils.deleteFile(downloadTask.getFileName());
                // 删除附带的文件
                FileUtils.deleteFile((String) downloadTask.getExtra("log_file"));
                FileUtils.deleteFile((String) downloadTask.getExtra("tr_file"));
            }
            // Sent after the map entry and database row are gone, so listeners already see the
            // removed state.
            onNotifDownloadChanged(downloadTask, DownloadChangedKind.Remove);
            return true;
        }
        return false;
    }

    /**
     * 网络改变了，重新开启wifi等待的任务
     */
    private void resumeWifiDownloads(NetworkStatus newStatus) {
        // Does nothing unless the new network is Wi-Fi.
        if (newStatus.checkIsWifi()) {
            Collection<DownloadTask> tasks = getDownloads().values();
            for (DownloadTask task : tasks) {
                //重新开启等待wifi的任务
                if (task.getStatus() == 21) {
                    resumeDownload(task);
                } else {
                    // A missing flag counts as 0. The flag is reset after the resume call even
                    // when resumeDownload rejects the task's current status.
                    Integer isResume = (Integer) task.getExtra("resume_download");
                    if (isResume == null) isResume = 0;
                    if (isResume == 1) {
                        resumeDownload(task);
                        task.putExtra("resume_download", 0);
                    }
                }
            }
        }
    }

    /**
     * 网络事件发生改变了
     *
     * @param newStatus 新的网络状态
     */
    private void onNetworkChanged(NetworkStatus newStatus) {
        Boolean isFlowDow = ConfigHelper.getValue(DownloadConfigKey.IS_WIFI_DOWNLOAD);
        // With the flag off, only the resume path runs, and it acts only on Wi-Fi.
        if (isFlowDow) {
            Collection<DownloadTask> tasks = getDownloads().values();
            //如果是2g/3g 那么将通的任务进行暂停
            if (newStatus.networkMobile()) {
                int status;
                for (DownloadTask task : tasks) {
                    // 跳过优先级为1、未在运行或不限于wifi的任务
                    if (task == null || task.getPriority() == 1
                            || !task.isRuningTask() || !task.isOnlyWifi()) continue;
                    status = task.getStatus();
                    // pauseDownload sets status 2 and clears the resume flag. A task held back at
                    // add time then returns to status 21; any other task gets resume_download set
                    // to 1 so that the next Wi-Fi event resumes it.
                    if (status == 0
                            || status == 1 || status == 2) {
                        pauseDownload(task);
                        if (task.isOnlyWifi()) {
                            Integer isWait = (Integer) task.getExtra("wait_wifi_state");
                            if (isWait == null) isWait = 0;
                            if (isWait == 1) {
                                task.setStatus(21);
                            } else {
                                task.putExtra("resume_download", 1);
                            }
                        }
                    }
                }

            } else if (newStatus.checkIsWifi()) {
                resumeWifiDownloads(newStatus);
            }
        } else {
            resumeWifiDownloads(newStatus);
        }
    }

    /**
     * A missing flag counts as 0; the extra is written only when it is currently 1.
     */
    private void resetResumeFlag(DownloadTask info) {
        Integer isResume = (Integer) info.getExtra("resume_download");
        if (isResume == null) isResume = 0;
        if (isResume == 1) {
            info.putExtra("resume_download", 0);
        }
    }

}
