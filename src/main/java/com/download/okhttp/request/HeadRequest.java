/*
 * Runs one download: sends a HEAD request for the model's URL, checks and parses the response,
 * then splits the file into ranged subtasks run on a pool of its own and waits for them.
 * onPreProcessResponse must run before onProcessResponse and onPostProcessResponse, because both
 * read mHeadResponse, whose total size sets the thread count and the task layout. Subtasks feed
 * bytes back through sendProgress into mCurrentSize, which reviseCurrentByte resets to the sum of
 * the subtasks' positions. The end check compares that sum with the HEAD total and calls onSuccess
 * or onFailure. onFailure requeues the model, hands off to a registered error handler, switches
 * DNS or waits for the network.
 */
package com.download.okhttp.request;

import android.util.Log;

import com.download.DownloadChangedKind;
import com.download.DownloadConfigKey;
import com.download.DownloadDbUtils;
import com.download.exception.HeadInvalidException;
import com.download.install.ApkInstallHelper;
import com.download.log.DownloadLogger;
import com.download.okhttp.DownloadFileHelper;
import com.download.okhttp.DownloadManager;
import com.download.okhttp.DownloadNetworkWaiter;
import com.download.okhttp.DownloadTaskFactory;
import com.download.okhttp.HeadResponse;
import com.download.okhttp.HeadResponseParser;
import com.framework.net.NetworkCheckHandler.NetWorkKind;
import com.download.okhttp.NetworkCheckHandler;
import com.download.okhttp.ThreadPlanner;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.framework.models.DnsType;
import com.download.okhttp.dns.HttpDnsResolver;
import com.download.okhttp.handler.HandlerRegistry;
import com.download.okhttp.handler.ProxyErrorHandler;

import com.download.okhttp.interceptors.LoggingInterceptor;
import com.download.okhttp.interceptors.MockHostInterceptor;
import com.download.okhttp.interceptors.RequestHeaderInterceptor;
import com.download.okhttp.interceptors.ResponseCodeInterceptor;
import com.download.okhttp.kidnaps.KidnapException;
import com.download.okhttp.kidnaps.KidnapHelper;
import com.download.okhttp.retry.ExceptionRetryPolicy;
import com.download.okhttp.retry.IHttpRequestRetry;
import com.download.patch.DownloadUtils;
import com.framework.config.ConfigHelper;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.manager.threadpool.BoundedThreadPool;
import com.framework.swapper.SwapperManager;
import com.framework.utils.JsonUtils;
import com.framework.utils.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class HeadRequest extends OkHttpDownloadRequest {

    /**
     * Builds the DNS resolver before the client, because the client is created with it. Registers
     * itself on the model, and installs its logger as this thread's logger only when the thread
     * has none yet.
     */
    public HeadRequest(com.download.DownloadTask mDownloadModel) {
        super(mDownloadModel);
        mHttpDns = new HttpDnsResolver(mDownloadModel, getLog());
        mOkHttpClient = createOkHttpClient(mDownloadModel, mHttpDns);
        mDownloadModel.setRequest(this);
        if (DownloadLogger.LOG_HANDLER_THREAD_LOCAL.get() == null){
            DownloadLogger.LOG_HANDLER_THREAD_LOCAL.set(getLog());
        }
    }

    /**
     * 下载任务的集合
     */
    protected List<DownloadRequest> mDownloadTasks = new ArrayList<>();
    /**
     * Shared by the HEAD client and onRetry, which clears its cache when the execution count
     * changes.
     */
    protected HttpDnsResolver mHttpDns;
    /**
     * head请求的okhttpclient
     */
    protected OkHttpClient mOkHttpClient;
    /**
     * 下载任务的线程池
     */
    protected ExecutorService mDownloadService;
    /**
     * 下载中断重试的handler
     */
    protected IHttpRequestRetry retryHandler;
    /**
     * 下载进度的计算器
     */
    protected ProgressCalculator mProgressCalculator;

    /**
     * Null until onPreProcessResponse runs, which is why onFailure guards it before reading the
     * raw response.
     */
    protected HeadResponse mHeadResponse;
    /**
     * 当前总计下载了多少
     */
    protected long mCurrentSize;
    /**
     * 下载任务的信息
     */
    protected JSONArray mJsonTasks;
    /**
     * 开始运行的时候当前下载的数据大小
     */
    protected long mCurrentByteWhenStart;

    /**
     * Zero means no timing is in progress, so endDownloadTimeCount adds no elapsed time.
     */
    private long startTimeMillis = 0;


    /**
     * When this returns false, onPostProcessResponse calls neither onSuccess nor onFailure.
     */
    protected boolean checkFileValid(){
        return DownloadFileHelper.doFileValid(this);
    }
    /**
     * 构建下载任务的线程池
     */
    protected ExecutorService buildDownloadPool(int threadCount) {
        // Lets the shared dispatcher run two calls per host for each thread, e.g. 3 threads allow
        // 6 concurrent calls.
        mOkHttpClient.dispatcher().setMaxRequestsPerHost(threadCount * 2);
        // The pool has one slot more than the thread count, e.g. 4 for 3 threads.
        return new BoundedThreadPool(threadCount + 1, threadCount + 1, 5000, 1000) {
        };
    }

    /**
     * 构建下载线程
     */
    protected int buildDownloadTasks() throws IOException {
        // A positive value in the model's extras overrides the thread count; null, zero or
        // negative falls back to planning from the HEAD total.
        Integer configThreadCount = (Integer) mDownloadModel.getExtra("download.concurrent.download.thread");
        int threadCount;
        if (configThreadCount == null || configThreadCount <= 0){
            threadCount = ThreadPlanner.planThreadForRequest(mHeadResponse.getTotal());
        } else {
            threadCount = configThreadCount;
        }
        // The pool must exist before the submit loop below, and its size also raises the
        // dispatcher's per-host limit.
        mDownloadService = buildDownloadPool(threadCount);
        mCurrentSize = mDownloadModel.getCurrentBytes();
        //尝试从数据库中读取下载任务
        mJsonTasks = (JSONArray) mDownloadModel.getExtra("download.tasks.key");
        if (mJsonTasks == null || mJsonTasks.length() == 0) {
            mJsonTasks = DownloadTaskFactory.createJsonTaskInfo(mDownloadModel.getDownloadUrl(), threadCount, mHeadResponse.getTotal(), mDownloadModel.getFileName(), 0, mDownloadModel.getDownloadMd5());
            mDownloadModel.putExtra("download.tasks.key", mJsonTasks, false);
        }
        mDownloadTasks = DownloadTaskFactory.createDownloadTask(this, mJsonTasks);
        // Syncs mCurrentSize with the restored positions before anything is submitted, so progress
        // starts from bytes already on disk.
        reviseCurrentByte();
        int downloadCount = 0;
        // 提交任务
        for (DownloadTask task : getDownloadTasks()) {
            //已经下载过了
            if ((task.getPosition() - task.getStartOffset()) == task.getTotal()) {
                continue;
            }
            mDownloadService.submit(task);
            mNetLogHandler.writeWithName("submitTask.", "提交下载任务 {} ", task);
            downloadCount++;
        }
        // This counts only submitted tasks, which the caller passes to the progress calculator as
        // its running size.
        return downloadCount;
    }

    /**
     * 取消下载任务
     */
    @Override
    public void cancel() {
        mNetLogHandler.writeWithName("cancelTask.", "cancel all download task ");
        mNetLogHandler.writeWithName("cancelTask.", "call stack {}",Log.getStackTraceString(new Throwable()));
        // The base cancel runs first, then in-flight calls and subtasks are stopped, and the
        // progress calculator is stopped last.
        super.cancel();
        // 停止下载任务
        abortTask();
        // 停止下载监听
        if (mProgressCalculator != null) {
            mProgressCalculator.cancel();
        }
    }

    /**
     * Cancels every queued or running call on this client whose untyped tag equals the model, as
     * set by getHttpRequest, and skips calls already cancelled. It then cancels each subtask
     * request.
     */
    public void abortTask(){
        Dispatcher dispatcher = mOkHttpClient.dispatcher();
        {
            List<Call> calls = dispatcher.queuedCalls();
            for (Call call : calls) {
                Request request = call.request();
                Object tag = request.tag();
                if (mDownloadModel.equals(tag)) {
                    if (!call.isCanceled()) {
                        call.cancel();
                        mNetLogHandler.writeWithName("cancelTask.", "cancel download task from queuedCalls");
                    }
                }
            }
        }
        {
            List<Call> calls = dispatcher.runningCalls();
            for (Call call : calls) {
                Request request = call.request();
                Object tag = request.tag();
                if (mDownloadModel.equals(tag)) {
                    if (!call.isCanceled()) {
                        call.cancel();
                        mNetLogHandler.writeWithName("cancelTask.", "cancel download task from runningCalls");
                    }
                }
            }
        }
        for (DownloadRequest request : mDownloadTasks) {
            request.cancel();
        }
    }

    /**
     * 更新下载状态
     *
     * @param status
     */
    public void changeDownloadStatus(int status, boolean doNotify) {
        mDownloadModel.setStatus(status, doNotify);
    }

    /**
     * 某个下载线程结束
     *
     * @param request
     */
    public void countDown(DownloadRequest request) {
        // Each finished subtask lowers the calculator's running count, and null is ignored so
        // nothing is counted twice. With no network the method stops right after that count.
        if (request == null) return;
        mProgressCalculator.countDown();
        if (!NetworkStatusManager.getCurrentNetwork().networkAvalible()){
            return;
        }
        // 检测是否需要提高速度
        int min = 50;
        for (DownloadTask task : getDownloadTasks()) {
            if (task == request) continue;
            // 已经完成了
            if (task.isDownloadFinish()) continue;
            int speed = task.getSpeed();
            if (speed <= 50 && speed < min) {
                min = speed;
            }
        }
    }

    /**
     * 创建head请求使用的OkHttpClient
     *
     * @param downloadModel
     * @return
     */
    protected OkHttpClient createOkHttpClient(com.download.DownloadTask downloadModel, HttpDnsResolver dns) {
        // Timeouts are 4 s for connect and 20 s for read, and OkHttp's own connection retry is
        // off, so retries go only through the retry policy and onRetry.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(dns)
                .connectTimeout(4000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false);
        //测试版本模拟劫持
        int releaseMode = SwapperManager.getInstance().getStartupConfig().getReleaseMode();
        // The mock-host interceptor is added only in release mode 2, and ahead of the header and
        // logging interceptors.
        if (releaseMode == 2) {
            builder.addInterceptor(new MockHostInterceptor());
        }
        builder.addInterceptor(new RequestHeaderInterceptor())//添加请求头拦截器
                .addInterceptor(new LoggingInterceptor())//添加日志拦截器
                .addNetworkInterceptor(new ResponseCodeInterceptor());//添加网络拦截器
        // Applied to the builder before build(), so whatever it changes is in the returned client.
        ProxyErrorHandler.removeProxy(builder, downloadModel);
        return builder.build();
    }

    /**
     * 当下载任务完成回调
     */
    @Override
    public void onFinish() {
        // Stops progress reporting before the pool is shut down.
        if (mProgressCalculator != null){
            mProgressCalculator.cancel();
        }
        // The status is read before the change below, so logDownloadResult gets the old value,
        // e.g. 2 rather than 3.
        int status = mDownloadModel.getStatus();
        DownloadLogger.writeLog("下载任务结束, 当前model状态为:{}",status);
        shutdownThreadService();
        // Per the log text, status 2 means pausing, and the task is moved to 3, paused, once the
        // worker threads are gone.
        if (status == 2) {
            changeDownloadStatus(3, true);
            DownloadLogger.writeLog("下载任务结束, 当前为暂停中改为暂停, 状态：{}",mDownloadModel.getStatus());
        }
        DownloadDbUtils.updateInfo(mDownloadModel);
        logDownloadResult(status);
        // Detaches this request from the model only after the status and database are updated.
        mDownloadModel.clearRequest(this);
        mNetLogHandler.flushLog2File(mDownloadModel, this);
        ((Boolean) ConfigHelper.getValue(DownloadConfigKey.UPLOAD_LOG_WHEN_FINISH)).booleanValue();
        mNetLogHandler.testUploadLog(this);
        super.onFinish();
    }

    @Override
    protected void onPostProcessResponse(Response response) {
        // Recomputes the total from the subtasks first, so the size check below does not depend on
        // progress callbacks.
        reviseCurrentByte();
        DownloadLogger.writeLog("下载任务结束, 已下载:{}, 总大小：{}", mCurrentSize, mHeadResponse.getTotal());
        // The download fails if it was cancelled, if the summed bytes differ from the HEAD total,
        // or if any target file is missing.
        if (isCancelled() || mCurrentSize != mHeadResponse.getTotal() || !mDownloadModel.allFileExists()) {
            Throwable throwable = null;
            Response errorResponse = null;
            // Reports the error and response of the first subtask that ran at least once. If none
            // ran, onFailure gets nulls for both.
            for (DownloadTask task : getDownloadTasks()) {
                //第一个为执行过的并出错的下载任务
                if (task.getExecutionCount() > 0) {
                    throwable = task.getThrowable();
                    errorResponse = task.getResponse();
                    break;
                }
            }
            this.onFailure(mCall, errorResponse, throwable);
        } else if (checkFileValid()){
            this.onSuccess(response);
        }
        // Runs on every path so the database reflects the final size and status.
        DownloadDbUtils.updateInfo(mDownloadModel);
    }

    /**
     * 构建完okHttpClient 和 head请求后
     */
    @Override
    protected void onPreProcessResponse(Response response) throws IOException {
        // Built with the expected MD5 from the model.
        mHeadResponse = new HeadResponse(response,mDownloadModel.getDownloadMd5());
        int code = mHeadResponse.code();
        DownloadLogger.writeLog("Head code={}, isKidnaps={}", code, mHeadResponse.isKidnaps());
        if (mHeadResponse.isSuccessful()) {
            // The hijack check and the header-validity check happen only when the tuner allows
            // switching DNS for this model. Otherwise even an invalid header goes on to parsing.
            boolean allowChangeDns = DnsKidnapTuner.allowChangeDns(mDownloadModel);
            if (allowChangeDns && mHeadResponse.isKidnaps()) {
                KidnapHelper.checkKidnap(this, mHeadResponse, mDownloadModel);
            }
            if (allowChangeDns && !mHeadResponse.isHeadValid()){
                DownloadLogger.writeLog("Header 不合法, 切换到httpdns");
                // Per the log text, this exception is the signal to switch to HTTP DNS.
                throw new HeadInvalidException();
            }
            // 记录重要信息
            parseHeaderInfo();
        } else {
            // An unsuccessful HEAD response becomes an IOException carrying its code, e.g.
            // "Unknown handle code:404".
            throw new IOException("Unknown handle code:" + code);
        }
    }

    /**
     * 解析下载的基本信息
     */
    protected void parseHeaderInfo() throws IOException {
        HeadResponseParser.parseMimeType(mHeadResponse, mDownloadModel);
        HeadResponseParser.parseETagWithFileName(this, mHeadResponse, mDownloadModel);
        // The total is parsed before checkStartDownloadFile, which is passed
        // mHeadResponse.getTotal().
        HeadResponseParser.parseTotalHeader(this, mHeadResponse, mDownloadModel);
        HeadResponseParser.parseViaHeader(mHeadResponse, mDownloadModel);
        // Saves the parsed fields before the file check below.
        DownloadDbUtils.updateInfo(mDownloadModel);
        DownloadFileHelper.checkStartDownloadFile(mHeadResponse.getTotal(), mDownloadModel);
    }

    /**
     * 计算下载的进度
     *
     * @param increaseBytes
     */
    @Override
    public synchronized void sendProgress(long increaseBytes) {
        if (isCancelled()) return;
        // 仅在下载中时累加
        if (mDownloadModel.getStatus() == 0) {
            mCurrentSize += (increaseBytes);
            mProgressCalculator.sendProgress(increaseBytes);
        }
    }


    /**
     * Sets mCurrentSize to the sum of each subtask's position minus its start offset, e.g. two
     * tasks with 300 and 500 bytes done give 800.
     */
    protected void reviseCurrentByte() {
        long currentSize = 0;
        for (DownloadTask task : getDownloadTasks()) {
            currentSize += (task.getPosition() - task.getStartOffset());
        }
        if (currentSize != mCurrentSize) {
            //更正currentSize为子任务大小之和
            DownloadLogger.writeLog("子任务总大小和为:{} 和mCurrentSize:{}不相同, 修正为子任务大小", currentSize, mCurrentSize);
            mCurrentSize = currentSize;
        }
    }

    /**
     * 关闭下载的线程池
     */
    protected void shutdownThreadService() {
        if (mDownloadService != null) {
            mDownloadService.shutdown();
            try {
                if (!mDownloadService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    mDownloadService.shutdownNow();
                }
            } catch (InterruptedException e) {
                mDownloadService.shutdownNow();
            }
            DownloadLogger.writeLog("关闭线程池  {}", mDownloadService);
        }
    }

    /**
     * A failure result is uploaded only for status 7 or 8, and only when not cancelled. A success
     * result is uploaded for status 4, 15 or 17, and any other status uploads nothing.
     */
    private void logDownloadResult(int status){
        DownloadLogger.writeDownloadInfo(mDownloadModel, "end_time", System.currentTimeMillis());
        if(!isCancelled() && (status == 8 || status == 7)){
            getLog().uploadDownloadResultLog(mDownloadModel, "failure");
        }else if (status == 4 || status == 15 || status == 17){
            getLog().uploadDownloadResultLog(mDownloadModel, "success");
        }
    }

    /**
     * 下载失败的监听
     *
     * @param call      okHttp Call请求对象
     * @param response  下载异常的response
     * @param throwable 异常信息
     */
    @Override
    protected void onFailure(Call call, Response response, Throwable throwable) {
        // Stores the error on the model before any branch, so it is there even when the task is
        // requeued.
        mDownloadModel.setThrowable(throwable);
        NetWorkKind networkKind = NetworkCheckHandler.checkNetwork(mDownloadModel);
        boolean hasNet = networkKind == NetWorkKind.HasNet;
        if (hasNet){
            DownloadManager manager = DownloadManager.getInstance();
            long currentSize = this.mCurrentSize;
            long currentByteWhenStart = this.mCurrentByteWhenStart;
            // Compares with the byte count taken at the start of this run, e.g. 1000 at start and
            // 1500 now means data was received.
            boolean downloadByte = currentSize > currentByteWhenStart;//是否下载了数据
            boolean notKidnapException = !(throwable instanceof KidnapException);
            // A run that received data is requeued as is, unless the error is a hijack error. The
            // handler registry and the DNS switch are skipped.
            if (downloadByte && notKidnapException){
                //此次还下载了很多数据,提交到队列中
                DownloadLogger.writeLog("当前网络正常并且此次成功下载{}数据, 将下载任务添加到待下载队列",
                        StringHelper.formatByteSize(currentSize-currentByteWhenStart));
                manager.request(mDownloadModel);
                return;
            }
            // A registered handler that returns true takes over the failure, so no DNS switch or
            // status change happens here.
            if (HandlerRegistry.handlerError(this, throwable)){
                return;
            }
            getLog().onDnsKidnap(mDownloadModel, mHeadResponse == null ? null : mHeadResponse.getResponse(), response, 0, throwable);
            DownloadLogger.writeLog("下载失败并且文件大小没有变化, 尝试切换dns");
            // Tries the next DNS or host setting. Only when that succeeds is the model requeued.
            // Otherwise it gets status 7, which the log reports as a network error.
            boolean deploy = DnsKidnapTuner.deploy(mHttpDns, mDownloadModel);
            if (deploy) {
                // Download info is cleared before requeueing only for models whose source is -1.
                if (mDownloadModel.getSource() == -1) {
                    DownloadUtils.clearDownloadInfo(mDownloadModel);
                }
                int hostKindInt = mDownloadModel.getExtra("download.dns.kidnap.host.key", 0);
                int dnsTypeInt = mDownloadModel.getExtra("download.open.http.dns", 0);
                DownloadLogger.writeLog("切换 域名:{} dns:{}  成功, 重新添加到队列", DnsKidnapTuner.HostKind.valueOf(hostKindInt), DnsType.valueOf(dnsTypeInt));
                manager.request(mDownloadModel);
            } else {
                DownloadLogger.writeLog("经过dns和https切换后仍然下载失败, 变更为网络错误");
                mDownloadModel.setStatus(7, true);
            }
        }else {
            DownloadLogger.writeLog("下载失败，当前没有网络，进入循环等待网络重新连接");
            // Sets status 1 without notifying listeners, and flushes the log before handing this
            // request to the network waiter.
            changeDownloadStatus(1, false);
            //无网络先写入日志，保持流程简单
            mNetLogHandler.flushLog2File(mDownloadModel, this);
            DownloadNetworkWaiter.waitNetwork(this);
        }
    }

    /**
     * 执行下载并等待子任务结束
     *
     * @param response head请求的响应
     */
    @Override
    protected void onProcessResponse(Response response) throws IOException {
        // Status 0 must be set before subtasks start, because sendProgress adds bytes only in that
        // status.
        changeDownloadStatus(0, true);
        // Snapshot that onFailure compares with mCurrentSize to decide whether this run made
        // progress.
        mCurrentByteWhenStart = mDownloadModel.getCurrentBytes();
        startDownloadTimeCount();
        // A calculator left from an earlier run on this request is stopped before being replaced.
        if (mProgressCalculator != null) {
            mProgressCalculator.cancel();
        }
        mProgressCalculator = new ProgressCalculator(this, 0);
        int downloadRunningSize = buildDownloadTasks();
        mProgressCalculator.setRunningSize(downloadRunningSize);
        DownloadLogger.writeLog("{} 进入下载速度运算，等待状态, 等待子线程下载任务结束 ", mProgressCalculator);
        // Per the surrounding log text, this thread waits here until the subtasks end, so the time
        // count stops only after the download work.
        mProgressCalculator.record();
        DownloadLogger.writeLog("{} 等待结束 ", mProgressCalculator);
        endDownloadTimeCount();
    }

    @Override
    protected boolean onRetry(boolean executionCountChanged, int executionCount, Exception exception) {
        // The cached DNS answers are dropped only when the execution count moved, so the next
        // attempt resolves again.
        if (executionCountChanged){
            mHttpDns.clearCache();
        }
        getLog().onRetry(mDownloadModel, executionCount);
        return super.onRetry(executionCountChanged, executionCount, exception);
    }

    /**
     * Records the start time and the network type, implementation type and subtask count for this
     * run.
     */
    protected void startDownloadTimeCount() {
        //记录开始时间和下载情况
        startTimeMillis = System.currentTimeMillis();

        getLog();
        DownloadLogger.writeDownloadInfo(mDownloadModel, "start_time", System.currentTimeMillis());
        DownloadLogger.writeDownloadInfo(mDownloadModel, "networkType", NetworkStatusManager.getCurrentNetwork().getNetworkTypeName());
        DownloadLogger.writeDownloadInfo(mDownloadModel, "downImpl", mDownloadModel.getDownloadImplType());
        DownloadLogger.writeDownloadInfo(mDownloadModel, "threadCount", mDownloadTasks.size());
    }

    /**
     * Adds this run's time to the stored all_time, so repeated runs add up.
     */
    protected void endDownloadTimeCount() {
        if (mDownloadModel == null) {
            return;
        }

        if (startTimeMillis > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            long downloadTime = currentTimeMillis - startTimeMillis;
            //总下载耗时
            long oldAllTime = JsonUtils.getLong("all_time", mDownloadModel.getExtras());
            mDownloadModel.putExtra("all_time", oldAllTime + downloadTime, false);
        }

        //下载的最快速度
        startTimeMillis = 0;
        // Keeps the highest speed seen across runs.
        long oldHighSpeed = JsonUtils.getLong("high_speed", mDownloadModel.getExtras());
        if (mDownloadModel.getHighSpeed() > oldHighSpeed) {
            mDownloadModel.putExtra("high_speed", mDownloadModel.getHighSpeed(), false);
        }

        //下载的最慢速度
        long oldLowSpeed = JsonUtils.getLong("low_speed", mDownloadModel.getExtras());
        // A low speed of zero is ignored. A stored zero is treated as unset, e.g. old 0 and new
        // 120 stores 120, while old 100 and new 120 keeps 100.
        if (mDownloadModel.getLowSpeed() > 0) {
            if (oldLowSpeed == 0 || mDownloadModel.getLowSpeed() < oldLowSpeed) {
                mDownloadModel.putExtra("low_speed", mDownloadModel.getLowSpeed(), false);
            }
        }
        DownloadDbUtils.updateInfo(mDownloadModel);
    }

    /**
     * 下载成功的监听
     *
     * @param o 对应的targetObject
     */
    @Override
    public void onSuccess(Object o) {
        // Installation starts only when the status is 4 and the model's source is not 4. Listeners
        // are notified either way.
        if (mDownloadModel.getStatus() == 4 && mDownloadModel.getSource() != 4) {
            DownloadLogger.writeLog("下载成功发起安装 " + mDownloadModel.getFileName());
            ApkInstallHelper.install(mDownloadModel);
        }
        mDownloadModel.notifyDownloadChanged(DownloadChangedKind.Status);
        getLog().onSuccess(mDownloadModel);
    }


    @Override
    public IHttpRequestRetry getHttpRequestRetry() {
        if (retryHandler == null) {
            // Created lazily once and reused for every retry of this request.
            retryHandler = new ExceptionRetryPolicy(1, 1500);
        }
        return retryHandler;
    }

    /**
     * 创建HttpHead 或 判断mime 的请求
     *
     * @return 对应的request
     */
    @Override
    public Request getHttpRequest() {
        // The untyped tag is the model that abortTask matches on. The typed tags carry this run's
        // logger and this request for code that reads them by class.
        String url = mDownloadModel.getDownloadUrl();
        return new Request.Builder()
                .head()
                .url(url)
                .tag(mDownloadModel)
                .tag(DownloadLogger.class, getLog())
                .tag(HeadRequest.class, this)
                .build();
    }

    @Override
    public OkHttpClient getHttpClient() {
        return mOkHttpClient;
    }

    @Override
    public List<DownloadTask> getDownloadTasks() {
        // Casts through List<?>, so the same list is returned, not a copy. An element that is not
        // a DownloadTask throws ClassCastException in the for-each loops over it.
        return (List<DownloadTask>) (List<?>) mDownloadTasks;
    }

    public HeadResponse getHeadResponse() {
        return mHeadResponse;
    }

    @Override
    public String getThreadName() {
        return "Head线程";
    }
}
