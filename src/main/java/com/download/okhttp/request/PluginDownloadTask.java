/*
 * Fetches and installs a versioned native plugin archive as one task run by a HeadRequest
 * scheduler. run() compares the stored plugin path and version with the loader's online info,
 * points the inherited download fields at a zip in a versioned app folder, then runs the base
 * download. onFinish() unzips only a complete download and stores a .so path and version in
 * config. pluginLoadStart() can add simulated progress that goes through the same sendProgress
 * offset.
 */
package com.download.okhttp.request;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.download.DownloadConfigKey;
import com.download.loader.DownloadLoader;
import com.download.log.DownloadLogger;
import com.framework.config.ConfigHelper;
import com.framework.helpers.ZipUtils;
import com.framework.utils.AppContext;
import com.framework.utils.StringHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

public class PluginDownloadTask extends DownloadTask {

    private ValueAnimator animator;
    /**
     * Set in run() from the loader before the version checks; while it is null, onFinish skips
     * unzipping.
     */
    DownloadLoader.DownloadInfo pluginInfo;

    private File pluginFile;

    private HeadRequest scheduler;

    /**
     * Added to every progress value sent to the scheduler; pluginLoadStart resets it so animated
     * values count from the bytes already downloaded.
     */
    private long startBytes;//开始下载前的字节数, 这个时候启动动画

    private File pluginDir;

    public PluginDownloadTask(HeadRequest scheduler) {
        super(scheduler, new JSONObject());
        this.scheduler = scheduler;
        startBytes = mDownloadModel.getCurrentBytes();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void onFinish() {
        mNetLogHandler.write("下载插件任务执行结束, mHeadResponse:{}, mPosition:{}", mHeadResponse, mPosition);
        // Only a download whose position equals the head total is unzipped; a partial one leaves
        // config untouched.
        if (pluginInfo != null && mHeadResponse != null && mPosition == mHeadResponse.getTotal()) {
            mNetLogHandler.write("开始执行插件解压, 目标目录 " + pluginDir);
            ZipUtils.unzipFile(mFilePath, pluginDir.getAbsolutePath(), "");
            // listFiles is not recursive, so only top-level .so files match; if several match, the
            // last one listed stays in config.
            File[] files = pluginDir.listFiles();
            mNetLogHandler.write("解压完成, 解压后文件数量 " + (files != null ? files.length : 0));
            if (files != null) {
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    //遍历文件夹, 找到so文件
                    if (path.endsWith(".so")) {
                        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_VERSION, pluginInfo.version);
                        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_PATH, path);
                    }
                }
            }
        }

        super.onFinish();
    }

    @Override
    protected void onPreProcessResponse(Response response) throws IOException {
        super.onPreProcessResponse(response);
        // Replaces the Integer.MAX_VALUE placeholder from run() with the last byte index, e.g. a
        // 5000-byte total gives 4999.
        mEndOffset = mHeadResponse.getTotal() - 1;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void pluginLoadStart() {
        final int pluginSpeed = pluginSpeed();
        startBytes = mDownloadModel.getCurrentBytes();
        DownloadLogger.writeLog(mDownloadModel, "第一次插件加载, 开始插件加载进度动画, 速度:{}/S,mTaskDownloadSize:{}", StringHelper.formatByteSize(pluginSpeed), startBytes);
        // At 102400 bytes per second for 10000 ms the value climbs to 1,024,000 bytes, ten seconds
        // of simulated progress.
        animator = ValueAnimator.ofInt(0, 10 * pluginSpeed);
        animator.setDuration(10000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatorProgress = (int) animation.getAnimatedValue();
                sendProgress(animatorProgress);
                // Once real bytes overtake the animated value, the animation stops and real
                // progress takes over.
                if (startBytes + animatorProgress < mDownloadModel.getCurrentBytes()) {
                    DownloadLogger.writeLog(mDownloadModel, "P2P下载进度超过动画的进度, 关闭动画 mTaskDownloadSize: {}, animatorProgress: {}, getCurrentBytes: {}", startBytes, animatorProgress, mDownloadModel.getCurrentBytes());
                    animator.cancel();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                DownloadLogger.writeLog(mDownloadModel, "P2P下载进度动画结束");
            }
        });
        // ValueAnimator needs a Looper thread, so start is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                animator.start();
            }
        });

    }

    @Override
    public void run() {
        try {
            onPreRequestStart();
            //是否标记已经检查过插件
            boolean pluginLoadStatus = mDownloadModel.getExtra("download.request.had.check.plugin.version", false);

            pluginFile = new File((String) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_PATH));
            boolean exist = pluginFile.exists();
            // The stored flag forces a version check even when a plugin file already exists.
            if (exist && !pluginLoadStatus) {
                DownloadLogger.writeLog("非第一次下载, 并且本次已存在插件, 直接返回");
                return;
            }

            DownloadLoader loader = DownloadLoader.getLoader();
            if (loader == null) {
                return;
            }

            DownloadLoader.DownloadInfo info = pluginInfo = loader.getInfo();
            if (isCancelled() || info == null) {
                return;
            }

            if (!TextUtils.isEmpty(info.errorMessage)) {
                mNetLogHandler.write("TR插件请求失败: " + info.errorMessage);
                return;
            }

            mNetLogHandler.write("TR插件请求成功, 最新版本号: " + info.version);
            int configVersion = (int) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_VERSION);

            int onlineVersion = info.version;
            // A stored version at or above the online one is skipped only if the file also exists;
            // a missing file is fetched again.
            if (configVersion >= onlineVersion && exist) {
                mNetLogHandler.write("本地插件版本号:{} 大于等于 线上版本号:{}, 并且本地插件存在 ", configVersion, onlineVersion);
                return;
            }

            Context context = AppContext.getApplication();

            // One folder per online version, e.g. version 7 gives plugins/tr/tr7, so a new version
            // is not unzipped over an older one.
            pluginDir = new File(context.getFilesDir(), "plugins/tr/tr" + onlineVersion);
            pluginDir.mkdirs();

            File pluginFile = new File(pluginDir, "tr.zip");

            // A failure here is only logged; super.run() still runs with whatever fields were set.
            try {
                pluginFile.createNewFile();
                // The system property download.plugin.url points the plugin download at another machine
                mDownloadUrl = System.getProperty("download.plugin.url", "http://plugins.example:8089/downloader/tpl/trrelease/template46.zip");
                mFilePath = pluginFile.getAbsolutePath();
                mEndOffset = Integer.MAX_VALUE;
            } catch (Throwable throwable) {
                mNetLogHandler.write(Log.getStackTraceString(throwable));
            }

            super.run();
        } finally {
            // In finally so the scheduler hears that this task ended on every return path and on
            // exceptions.
            scheduler.countDown(this);
        }
    }

    @Override
    public synchronized void sendProgress(long taskDownloadSize) {
        // Shifts task-relative counts by startBytes; synchronized because the main-thread animator
        // also calls it.
        scheduler.sendProgress(startBytes + taskDownloadSize);
    }

    /**
     * Assumed rate in bytes per second, used only to size the progress animation.
     */
    private int pluginSpeed() {
        return 100 * 1024;
    }

    @Override
    public String getThreadName() {
        return "插件线程";
    }
}
