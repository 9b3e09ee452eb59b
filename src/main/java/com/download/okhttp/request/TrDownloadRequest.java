/*
 * Hands the actual transfer to a remote operator service over binders, and falls back to a plain
 * HTTP download when a prerequisite is missing. buildDownloadTasks queues up to two preparation
 * sub-requests. The first fetches a TR file unless a verified one is already recorded. The second
 * downloads the plugin unless its file exists and a version check was recorded. countDown
 * refreshes the two success flags as each sub-request ends. makeRequest executes no call of its
 * own; onPostProcessResponse either reroutes the task or starts the remote download, then blocks
 * in a SmoothSpeedCalculator fed by sendProgress until it is stopped.
 */
package com.download.okhttp.request;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.download.DownloadConfigKey;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.DownloadManager;
import com.download.okhttp.HeadResponseParser;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.framework.models.DnsType;
import com.download.patch.DownloadUtils;
import com.download.tr.aidl.DownloadRequestInfo;
import com.download.tr.aidl.IDownloadOperator;
import com.download.tr.aidl.IDownloadStatusChange;
import com.download.verify.TrDownloadType;
import com.download.verify.TrFileVerifier;
import com.framework.config.ConfigHelper;
import com.framework.service.fetcher.proxy.BinderFetcher;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.utils.AppContext;

import app.storage.StorageVolumeRegistry;
import common.log.Logger2;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONArray;

/**
 * <pre>
 *     desc   : 走TR 优化下载
 * </pre>
 */
public class TrDownloadRequest extends HeadRequest {

    private boolean trSuccess;
    private boolean pluginSuccess;
    private BinderFetcher<IDownloadOperator> operatorProxy;
    private BinderFetcher<IDownloadStatusChange> statusProxy;
    private TrFileRequest trTask;
    private PluginDownloadTask pluginTask;
    private SmoothSpeedCalculator speedCalculator;


    public TrDownloadRequest(DownloadTask downloadTask) {

        super(downloadTask);

        // Sets the logger to flush on every log, as its method name states.
        mNetLogHandler.setAutoFlushEveryLog(true);
        mDownloadModel.setMimeType("application/vnd.android.package-archive");
        // Starts from the persisted flag; buildDownloadTasks verifies it again before trusting it.
        trSuccess = mDownloadModel.getExtra("download.tr.success", false);

        Application context = AppContext.getApplication();
        Intent operatorStub = new Intent();
        operatorStub.setClassName(context, "com.m4399.gamecenter.service.DownloadOperatorWrapperService");
        String targetPid = mDownloadModel.getExtra("log_file", "");
        operatorStub.putExtra("log_file", targetPid);
        operatorStub.putExtra("download_app_name", mDownloadModel.getAppName());
        operatorProxy = new BinderFetcher<>(context, operatorStub, IDownloadOperator.Stub.class);

        Intent statusStub = new Intent();
        statusStub.setClassName(context, "com.m4399.gamecenter.service.DownloadStatusChangeWrapperService");
        statusProxy = new BinderFetcher<>(context, statusStub, IDownloadStatusChange.Stub.class);
        // Only the status service is bound here; the operator service is reached later through
        // getProxy.
        statusProxy.bindService(context, false);

    }

    @Override
    public String getThreadName() {
        return "AR线程";
    }

    /**
     * Recorded in mDownloadTasks before submission, so the list matches what buildDownloadTasks
     * counts.
     */
    private void submitTask(DownloadRequest downloadRequest) {
        mDownloadTasks.add(downloadRequest);
        mDownloadService.submit(downloadRequest);
        DownloadLogger.writeLog("提交下载任务 {} ", downloadRequest);
    }

    /**
     * Shown only when a startup config exists and its release mode is not 1. It is posted to the
     * main looper because Toast must be shown on the UI thread.
     */
    public static void showVersionToast() {

        IStartupConfig config = SwapperManager.getInstance().getStartupConfig();
        if (config == null) return;
        if (config.getReleaseMode() == 1) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getApplication(), "TR插件版本:" + ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_VERSION), Toast.LENGTH_SHORT).show();
            }
        });


    }


    @Override
    protected int buildDownloadTasks() throws IOException {
        // Two threads, one for each possible preparation sub-request.
        mDownloadService = buildDownloadPool(2);
        // The task list lives in the task's extras; if none exists, an empty one is stored so
        // later reads find it.
        mJsonTasks = (JSONArray) mDownloadModel.getExtra("download.tasks.key");
        if (mJsonTasks == null) {
            mJsonTasks = new JSONArray();
            mDownloadModel.putExtra("download.tasks.key", mJsonTasks, false);
        }
        // Rebuilt from scratch on each call, so reruns do not pile up stale sub-requests.
        mDownloadTasks.clear();

        DownloadLogger.writeLog("TR文件是否存在 {}", trSuccess);
        // 第一步 检查TR文件是否存在
        if (trSuccess) {
            // 如果判定存在 再次进行 种子合法性校验
            trSuccess = TrFileVerifier.checkTrFile(mDownloadModel);
            // Logs the result of the seed file check just performed.
            DownloadLogger.writeLog("进行种子合法性检查, 返回: {}", trSuccess);
        }
        if (!trSuccess) {
            trTask = new TrFileRequest(this, TrDownloadType.ALL);
            submitTask(trTask);
        }

        // 第二步 检查插件是否正常
        boolean hadLoadPlugin = mDownloadModel.getExtra("download.request.had.check.plugin.version", false);
        File pluginFile = new File((String) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_PATH));
        DownloadLogger.writeLog("插件是否正常:{}, 是否发起过版本检测:{}", pluginSuccess, hadLoadPlugin);
        // The plugin is downloaded when its file is missing or no version check was recorded;
        // pluginSuccess is set directly only when both conditions hold.
        if (!pluginFile.exists() || !hadLoadPlugin) {
            pluginTask = new PluginDownloadTask(this);
            submitTask(pluginTask);
        } else {
            pluginSuccess = true;
        }
        // Returns 0, 1 or 2, the number of preparation sub-requests submitted.
        return mDownloadTasks.size();
    }

    @Override
    public void cancel() {
        super.cancel();
        int status = mDownloadModel.getStatus();
        // Status 2 or 3 sends a pause to the operator service and 6 sends a cancel; any other
        // status makes no remote call.
        if (status == 2 || status == 3) {
            try {
                DownloadRequestInfo downloadRequestInfo = new DownloadRequestInfo(mDownloadModel);
                operatorProxy.getProxy().pauseDownload(downloadRequestInfo);
            } catch (Throwable e) {
                // The error is passed to the fetcher and swallowed, so the local cancel still
                // reaches stopCalculators.
                operatorProxy.error(e);
                Logger2.w(e);
            }

        } else if (status == 6) {
            try {
                DownloadRequestInfo downloadRequestInfo = new DownloadRequestInfo(mDownloadModel);
                operatorProxy.getProxy().cancelDownload(downloadRequestInfo);
            } catch (Throwable e) {
                operatorProxy.error(e);
                Logger2.w(e);
            }
        }
        stopCalculators();
    }

    @Override
    public void countDown(DownloadRequest request) {
        if (request instanceof TrFileRequest) {
            // Reads the persisted flag rather than a result object, so success means the
            // sub-request recorded it in the extras.
            trSuccess = mDownloadModel.getExtra("download.tr.success", false);
            DownloadLogger.writeLog("TR 文件下载解析成功:" + trSuccess);
        }

        if (request instanceof PluginDownloadTask) {
            String targetPath = (String) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_PATH);
            // Plugin success is judged only by whether the file exists at the configured path.
            pluginSuccess = new File(targetPath).exists();
            DownloadLogger.writeLog("插件文件路径:{}, 下载成功:{}", targetPath, pluginSuccess);
        }

        if (mProgressCalculator != null) {
            mProgressCalculator.countDown();
        }
        DownloadLogger.writeLog("{} 任务结束, 种子文件存在:{}, 插件加载成功:{}", request, trSuccess, pluginSuccess);

        // 种子存在且插件OK 直接开始下载, 把速度计算线程终止

        if (trSuccess && pluginSuccess) {
            // With both prerequisites ready, the preparation calculator is cancelled so its record
            // loop returns.
            DownloadLogger.writeLog("种子文件存在, 插件合法且已经检测过版本 直接进入下载, " + mProgressCalculator);
            mProgressCalculator.cancel();
        }
    }

    public boolean isValidDownload() {

        // Bytes gained since this run began. Example: starting at 50 MiB and now at 200 MiB gives
        // 150 MiB, which is over the 104,857,600-byte threshold, so the download counts.
        long currentByteDiff = mDownloadModel.getCurrentBytes() - mCurrentByteWhenStart;
        // 本次下载大于100M 才算有效
        boolean trValid = currentByteDiff > (1024 * 1024 * 100);
        DownloadLogger.writeLog("本次下载是否有效:{} ,currentByte:{}, currentByteWhenStart:{}, 本次下载长度:{}",
                trValid, mDownloadModel.getCurrentBytes(), mCurrentByteWhenStart, currentByteDiff);
        return trValid;
    }

    @Override
    protected void makeRequest() throws Exception {
        if (isCancelled()) {
            DownloadLogger.writeLog("makeRequest before onProcessResponse 任务已取消");
            return;
        }
        // mResponse is passed as is; nothing is executed here.
        onProcessResponse(mResponse);
        if (isCancelled()) {
            DownloadLogger.writeLog("makeRequest before onPostProcessResponse 任务已取消");
            return;
        }
        onPostProcessResponse(mResponse);
    }

    @Override
    public void onFailure(Object data, Throwable error) {
        // Stopping the calculators also ends a speedCalculator.record loop blocked in
        // onPostProcessResponse.
        mThrowable = error;
        stopCalculators();
    }

    @Override
    public void onFinish() {
        // Stopped before the base class clears the thread-local logger, so the stop is still
        // logged through this task.
        stopCalculators();
        super.onFinish();
    }

    @Override
    protected void onPostProcessResponse(Response response) {
        DownloadLogger.writeLog("种子和插件信息 mTrSuccess:{}, mPluginSuccess:{}", trSuccess, pluginSuccess);
        // 检查种子状态 ,AR 失败， 我们选择 降级到 OKHTTP
        if (!trSuccess) {
            // Without a seed file, a task on local DNS is switched to another DNS and queued
            // again; otherwise it is converted to an OkHttp download.
            int httpDns = mDownloadModel.getExtra("download.open.http.dns", 0);
            if (httpDns == DnsType.LocalDns.getValue()) {
                //种子下载没成功 且当前是本地dns 切换dns后重新请求
                DnsKidnapTuner.deploy(mHttpDns, mDownloadModel);
                int hostKind = mDownloadModel.getExtra("download.dns.kidnap.host.key", 0);
                int dnsType = mDownloadModel.getExtra("download.open.http.dns", 0);
                DownloadLogger.writeLog("切换 域名:{} dns:{}  成功, 重新添加到队列", DnsKidnapTuner.HostKind.valueOf(hostKind), DnsType.valueOf(dnsType));
                DownloadManager.getInstance().request(mDownloadModel);
            } else {
                DownloadUtils.convertToOKHttpDownload(mDownloadModel);
            }
            // Both paths hand the task elsewhere, so the remote download is not started.
            return;
        }

        // 种子没问题 ， 看看插件能不能加载
        if (!pluginSuccess) {
            DownloadUtils.convertToOKHttpDownload(mDownloadModel);
            return;
        }

        // From here on, sendProgress feeds speedCalculator instead of the preparation calculator.
        if (mProgressCalculator != null) {
            mProgressCalculator.cancel();
        }

        showVersionToast();
        // 第一步 给插件发数据
        try {
            IDownloadOperator downloadOperator = operatorProxy.getProxy();
            DownloadLogger.writeLog("调用 开始 downloadInit");
            // Initialises the operator with a directory under the app path before any download
            // begins.
            downloadOperator.downloadInit(StorageVolumeRegistry.getAppPath() + "/tr");

            // 第二步 开始把 任务转交给 AR
            DownloadLogger.writeLog("调用 开始 beginDownload");
            int result = downloadOperator.beginDownload(new DownloadRequestInfo(mDownloadModel));


            // 第三步  开启一个速度计算 计算AR 下载进度
            speedCalculator = new SmoothSpeedCalculator(this, 1, "TrDownload");
            DownloadLogger.writeLog("beginDownload 结果 " + result + "," + "进入下载速度运算，等待状态, 等待AR下载任务结束 " + speedCalculator);
            // Blocks this thread until the request is cancelled or stopCalculators zeroes the
            // count; a running size of 1 means a single cancel ends it.
            speedCalculator.record();

        } catch (Exception error) {
            mThrowable = error;
            Logger2.e(error);
            operatorProxy.error(error);
        }

        // Checks the field rather than only the caught error, so an error stored by onFailure
        // during the blocking wait is also reported through the three-argument hook.
        if (mThrowable != null) {
            super.onFailure(null, null, mThrowable);
        }
    }

    @Override
    public void onSuccess(Object data) {
        stopCalculators();
        super.onSuccess(data);
    }

    @Override
    protected void parseHeaderInfo() throws IOException {
        // Only the MIME type is taken from the HEAD response.
        HeadResponseParser.parseMimeType(mHeadResponse, mDownloadModel);
    }

    @Override
    public synchronized void sendProgress(long progress) {

        if (isCancelled()) {
            return;
        }
        if (speedCalculator != null) {
            int status = mDownloadModel.getStatus();
            // Values here are totals. Once the remote download starts, one is accepted only at
            // status 0, and only if it exceeds the current size or 4,194,304 bytes. Example: with
            // 10 MiB recorded, 3 MiB is ignored but 5 MiB is accepted.
            if (status == 0 && (progress > speedCalculator.getCurrentSize() || progress > 1024 * 1024 * 4)) {
                speedCalculator.setProgress(progress);
            }
            return;
        }
        if (mProgressCalculator != null) {
            // Before the remote download starts, totals go to the preparation calculator.
            mProgressCalculator.setProgress(progress);
        }
    }

    private void stopCalculators() {
        // cancel() zeroes the running size, so the check makes repeated calls skip calculators
        // already stopped.
        ProgressCalculator[] calculators = new ProgressCalculator[]{mProgressCalculator, speedCalculator};
        for (ProgressCalculator progressCalculator : calculators) {
            if (progressCalculator != null && progressCalculator.getRunningSize() > 0) {
                DownloadLogger.writeLog("停止ProgressCalculator " + progressCalculator);
                progressCalculator.cancel();
            }
        }
    }


}
