package com.download.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.download.DownloadConfigKey;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.dns.DnsInfo;
import com.download.dns.DnsLoader;
import com.download.dns.LoadDnsCallBack;
import com.download.httpdns.DnsResult;
import com.download.install.InstallTask;
import com.download.okhttp.HeadResponse;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.framework.models.DnsType;
import com.download.okhttp.handler.file.FileSystemErrorHandler;
import com.download.okhttp.request.DownloadRequest;
import com.download.okhttp.request.TrPieceDownloadRequest;
import com.download.okhttp.request.HeadRequest;
import com.download.okhttp.request.TrFileRequest;
import com.download.patch.DownloadUtils;
import com.download.patch.HexFileReader;
import com.download.stream.PieceStreamBuffer;
import com.framework.config.SysConfigKey;
import com.framework.helpers.AppHelper;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.utils.AppContext;
import com.framework.utils.DateFormatter;
import com.framework.utils.DeviceUtils;
import com.framework.utils.FileUtils;
import com.framework.utils.ReflectionUtils;
import com.framework.utils.StringHelper;
import com.framework.utils.TaskUtil;
import com.framework.config.ConfigHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import common.log.Logger2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import okhttp3.internal.connection.RealConnection;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.framework.utils.JsonUtils.getInt;
import static com.framework.utils.JsonUtils.getLong;
import static com.framework.utils.JsonUtils.getString;
import static com.framework.utils.JsonUtils.putObject;

public class DownloadLogger {

    /**
     * json 下载日志单独的key
     */
    public static final String JSON_KEY_LOG = "file_log";
    public static final String JSON_KEY_LOG_TYPE = "file_type";

    /**
     * 日志类型, 0 为文本
     */
    public static final int LOG_TYPE_NORMAL = 0;
    /**
     * 日志类型, 1 为json
     */
    public static final int LOG_TYPE_JSON = 1;

    public static final ThreadLocal<DownloadLogger> LOG_HANDLER_THREAD_LOCAL = new ThreadLocal<>();

    protected CopyOnWriteArrayList<String> logs;
    DownloadTask downloadTask;
    protected boolean autoFlushEveryLog;
    protected static final int pid = android.os.Process.myPid();
    public static final int FLUSH_LOG_THRESHOLD = 2000;

    public DownloadLogger(DownloadTask downloadTask) {
        logs = new CopyOnWriteArrayList<>();
        this.downloadTask = downloadTask;
    }

    public static void writeLog(DownloadTask task, String format, Object... args) {
        writeLog(task, null, format, args);
    }

    public static void writeLog(DownloadTask task, String flag, String format, Object... args) {
        writeLog(task, null, flag, format, args);
    }

    public static void writeLog(DownloadTask task, File logFile, String flag, String format, Object... args) {
        if (task == null) {
            writeLog(logFile, format, args);
            return;
        }

        DownloadRequest request = task.getRequest();
        if (request != null) {
            DownloadLogger logger = request.getLog();
            if (logger != null) {
                logger.writeWithName(flag, format, args);
                return;
            }
        }

        String logFilePath = task.getExtra("log_file", "");
        if (logFile != null && TextUtils.isEmpty(logFilePath)) {
            logFilePath = logFile.getAbsolutePath();
        }
        if (TextUtils.isEmpty(logFilePath)) {
            DownloadFileLog fileLog = new DownloadFileLog(task);
            writeLog(fileLog, format, args);
        } else {
            writeLogWithPath(logFilePath, format, args);
        }
    }

    public static void writeLog(File logFile, String format, Object... args) {
        if (logFile != null) {
            writeLog(new DownloadFileLog(logFile), format, args);
        } else {
            Logger2.i(formatLog(format, args));
        }
    }

    public static void writeLog(DownloadFileLog fileLog, String format, Object... args) {
        if (fileLog == null) {
            return;
        }
        String line = formatLog(format, args);
        fileLog.write(line, true);
        Logger2.i(line);
    }

    public static void writeLogWithPath(String filePath, String format, Object... args) {
        if (TextUtils.isEmpty(filePath)) {
            Logger2.i(formatLog(format, args));
            return;
        }

        DownloadFileLog fileLog = new DownloadFileLog(filePath);
        writeLog(fileLog, format, args);
    }

    public static String formatLog(String text, Object[] params) {
        String time = DateFormatter.format("yyyy-MM-dd HH:mm:ss.SSS", new Date(System.currentTimeMillis()));
        String logMessage = time + " " + pid + " " + Thread.currentThread().getName() + ": " + text;
        return formatLogImpl(logMessage, params);
    }

    public static String formatLogImpl(String text, Object[] params) {
        if (params == null || params.length <= 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        for (Object param : params) {
            int index = sb.indexOf("{}");
            if (index == -1) {
                continue;
            }
            String str = param == null ? "null" : param instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) param) : param.toString();
            sb.replace(index, index + "{}".length(), str);
        }
        sb.append("  ");
        return sb.toString();
    }
    public static void writeLog(String format, Object... args) {
        DownloadLogger downloadLogger = LOG_HANDLER_THREAD_LOCAL.get();
        if (downloadLogger != null) {
            downloadLogger.write(format, args);
        } else {
            Logger2.d(formatLogImpl(format, args));
        }
    }

    public static void writeLogWithName(String flag, String format, Object... args) {
        DownloadLogger downloadLogger = LOG_HANDLER_THREAD_LOCAL.get();
        if (downloadLogger != null) {
            downloadLogger.writeWithName(flag, format, args);
        }
    }

    public void writeWithName(String flag, String format, Object... args) {
        write(format, args);
    }

    public void write(String format, Object... args) {
        if (TextUtils.isEmpty(format)) {
            return;
        }
        String line = formatLog(format, args);
        logs.add(line);
        Logger2.i(line);
        logs.size();
    }

    public void setAutoFlushEveryLog(boolean autoFlushEveryLog) {
        this.autoFlushEveryLog = autoFlushEveryLog;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(logs.size() * 10);
        String[] strings = logs.toArray(new String[logs.size()]);
        for (String s : strings) {
            stringBuilder.append(s).append("\n");
        }
        return stringBuilder.toString();
    }

    public void clear() {
        logs = new CopyOnWriteArrayList<>();
    }

    public void testUploadLog(HeadRequest headRequest) {
        try {
            JSONObject logInfo = new JSONObject();
            addFileLog(logInfo, downloadTask);
            JSONObject jsonObject = new JSONObject();
            fillDownloadInfo(downloadTask, jsonObject);
            fillCommonInfo(1416, logInfo, jsonObject);
            buildDownloadLogData(jsonObject, downloadTask);
        } catch (Throwable e) {
            Logger2.e(e);
        }
    }

    public JSONObject createLogJson() {
        return new JSONObject();
    }

    /**
     * 压缩数据上传
     *
     * @param downloadTask
     * @throws JSONException
     */
    public static void addFileLog(JSONObject jsonObject, DownloadTask downloadTask) throws JSONException {
        int type = downloadTask.getExtra("download.log.type", LOG_TYPE_NORMAL);
        String compressContent = readDownloadLog(downloadTask, true);
        jsonObject.put(JSON_KEY_LOG_TYPE, type);
        jsonObject.put(JSON_KEY_LOG, compressContent);
    }

    public void flushLog2File(DownloadTask downloadTask, DownloadRequest headRequest) {
        try {
            DownloadFileLog downloadFileLog = new DownloadFileLog(downloadTask);
            String content = toString();
            downloadFileLog.write(content + "\n");

            clear();
            if (headRequest != null) {
                ArrayList<DownloadRequest> downloadRequests = new ArrayList<>();
                if (headRequest instanceof TrPieceDownloadRequest) {
                    TrFileRequest trRequest = ((TrPieceDownloadRequest) headRequest).getTrDownloadTask();
                    if (trRequest != null) {
                        downloadRequests.add(trRequest);
                    }
                }
                for (Object obj : headRequest.getDownloadTasks()) {
                    if (!(obj instanceof DownloadRequest)) {
                        continue;
                    }
                    downloadRequests.add((DownloadRequest) obj);
                }

                for (DownloadRequest request : downloadRequests) {
                    DownloadLogger requestLog = request.getLog();
                    if (requestLog == null) {
                        continue;
                    }
                    String requestContent = requestLog.toString();
                    downloadFileLog.write(requestContent + "\n");
                    requestLog.clear();
                }
            }
            downloadFileLog.close();
        } catch (Throwable e) {
            Logger2.e(e);
        }
    }

    public void writeFirstStream(byte[] buffer, int length, DownloadTask downloadTask, long checkPosition) {
        if (buffer == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (length == 0) {
            stringBuilder.append("first few bytes:无\n");
        } else {
            stringBuilder.append("first few bytes:");
            int len = 16;
            for (int i = 0; i < len && i < buffer.length; i++) {
                String s = Integer.toHexString(buffer[i] & 0xFF);
                if (s.length() == 1) {
                    stringBuilder.append(" 0");
                } else {
                    stringBuilder.append(" ");
                }

                stringBuilder.append(s);
            }
        }

        write(stringBuilder.toString());
        if (downloadTask == null) {
            downloadTask = this.downloadTask;
        }
        writeDownloadPosition(checkPosition, downloadTask);
    }

    public void writeLastStream(byte[] buffer, int length, DownloadTask downloadTask, long checkPosition) {
        if (buffer == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("buffer.length=" + buffer.length + ",len=" + length + ",");
        if (length == 0) {
            builder.append("last few bytes:无\n");
        } else {
            int len = 16;
            int index = length - len;
            if (index < 0) {
                index = 0;
            }
            builder.append("last  few bytes:");
            for (int i = index; i < length; i++) {
                String s = Integer.toHexString(buffer[i] & 0xFF);
                if (s.length() == 1) {
                    builder.append(" 0");
                } else {
                    builder.append(" ");
                }

                builder.append(s);
            }
        }

        write(builder.toString());
        if (downloadTask == null) {
            downloadTask = this.downloadTask;
        }
        writeDownloadPosition(checkPosition - 16, downloadTask);
    }

    /**
     * 写下载的位置
     *
     * @param checkPosition
     */
    public static void writeDownloadPosition(long checkPosition, DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        JSONObject downloadInfo = (JSONObject) downloadTask.getExtra("downInfoJson");
        if (downloadInfo == null) {
            return;
        }
        synchronized (downloadInfo) { //多线程访问，加锁
            try {
                JSONArray jsonArray = downloadInfo.optJSONArray("download.log.position.byte");
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    putObject("download.log.position.byte", jsonArray, downloadInfo);
                }
                jsonArray.put(checkPosition);
            } catch (Throwable th) {
                Logger2.e(th);
            }
        }
    }

    public void writeTaskInfo(DownloadTask taskInfo, ExecutorService executorService) {
        writeWithName("taskInfo.info", "添加任务 {} 到线程池, 任务类型 {}, 当前线程池信息 {}", taskInfo.getAppName(),
          taskInfo.getRequest(), executorService);
        writeWithName("taskInfo.id", "udid:{}, pid:{}, uuid:{}", ConfigHelper.getValue(SysConfigKey.APP_UDID), android.os.Process.myPid(), taskInfo.getExtra("download_uuid", ""));
        writeWithName("taskInfo.storage", "StorageManager中所有存储目录信息:\n{}", DownloadUtils.getStorageInfo());
        writeWithName("taskInfo.network", getNetworkInfoText());
    }

    public void writeMd5(DownloadTask downloadTask, String md5, HeadRequest headRequest) {
        if (downloadTask == null) {
            return;
        }
        try {
            write("api md5=" + downloadTask.getDownloadMd5());
            JSONObject extra = downloadTask.getExtra("downInfoJson");
            if (extra != null) {
                JSONArray jsonArray = extra.optJSONArray("download.log.position.byte");
                if (jsonArray != null) {
                    ArrayList<Long> arrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        arrayList.add(jsonArray.getLong(i));
                    }
                    Collections.sort(arrayList);

                    RandomAccessFile r = new RandomAccessFile(downloadTask.getFileName(), "r");
                    write("本地文件中 position 和 content 值: ");
                    for (long p :
                            arrayList) {
                        write("position:{}, content:{}", p, HexFileReader.readHex(r, p, 16));
                    }
                    r.close();
                }
            }

            String log_stream_track = downloadTask.getExtra("log_stream_track");
            write(log_stream_track);
            //清除记录日志
            downloadTask.putExtra("log_stream_track", "");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("api_md5", downloadTask.getDownloadMd5());
            jsonObject.put("file_md5", md5);
            putTaskHeaders(headRequest.getHeadResponse(), jsonObject);
            jsonObject.put("stream_track", log_stream_track);

            flushLog2File(downloadTask, headRequest);

            addFileLog(jsonObject, downloadTask);
            buildDownloadLogData(downloadTask, 1104, jsonObject);

        } catch (Throwable th) {
            Logger2.e(th);
        }
    }

    public void onRetry(DownloadTask task, int tryCount) {
        writeRetry(tryCount);
        write(task.getDownloadUrl());
    }

    public void onHttpCodeFailure(DownloadTask task, Response response, Request request, Throwable throwable) {
        if (task == null) {
            return;
        }
        String stackTrace = DownloadUtils.buildStackTrace(throwable);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("throwable", stackTrace);
            jsonObject.put("model_etag", task.getHeaderETag());
            if (response != null) {
                jsonObject.put("statusCode", response.code());

                putNamedHeaders(response.headers(), jsonObject, "responseHeader");
            }
            if (request != null) {
                putNamedHeaders(request.headers(), jsonObject, "requestHeader");
                HttpUrl url = request.url();
                if (url != null) {
                    jsonObject.put("url", url.toString());
                }
            }
            String strValue = jsonObject.toString();
            String cacheJson = task.getExtra(task.getDownloadUrl());
            //避免重复上传相同的日志
            if (!strValue.equals(cacheJson)) {
                buildDownloadLogData(task, 1101, jsonObject);
                task.putExtra(task.getDownloadUrl(), strValue);
            }
        } catch (Throwable throwable1) {
            Logger2.e(throwable1);
        }
    }

    public void onFileSystemError(DownloadTask task, Throwable throwable) {
        if (task == null) {
            return;
        }
        String stackTrace = DownloadUtils.buildStackTrace(throwable);

        writeFailure(0, stackTrace);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("throwable", stackTrace);
            jsonObject.put("file", task.getFileName());
            jsonObject.put("hasPermission", FileSystemErrorHandler.hasExternalPermission());
            jsonObject.put("currentStorage", DownloadUtils.getStorageInfo());
            //添加任务的时候存储信息
            jsonObject.put("addTaskStorage", task.getExtra("download.log.add.storage.info", ""));
            // 任务添加时间
            long taskAddTime = readDownloadInfo(task, "task_add_time", 0L);
            jsonObject.put("addTaskTime", DateFormatter.getFormateDateString(taskAddTime, "yyyy-MM-dd HH:mm:ss.SSS"));
            //本任务当前已经下载的字节数
            String info = "currentByte:" + StringHelper.formatByteSize(task.getCurrentBytes()) + 
                    ", totalByte:" + StringHelper.formatByteSize(task.getTotalBytes());
            jsonObject.put("gameSize", info);

            for (DownloadTask t : DownloadManager.getInstance().getDownloads().values()) {
                if (t.getStatus() == 0) {
                    //正在下载的其他任务的当前,总的字节数
                    String runningGameSize = "currentByte:" + StringHelper.formatByteSize(t.getCurrentBytes()) + ", totalByte:" + StringHelper.formatByteSize(t.getTotalBytes());
                    jsonObject.put("runningGame " + t.getAppName(), runningGameSize);
                }
            }

            buildDownloadLogData(task, 1408, jsonObject);
        } catch (Throwable throwable1) {
            Logger2.w(throwable1);
        }
    }

    public void onPatchApplyError(DownloadTask downloadTask, int applyCode, long patchApplyTime, String currentStorage,
                                  File currentApkFile) {
        if (downloadTask == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // 文件合成状态码
            jsonObject.put("apply_code", applyCode);
            // 文件合成所用时间
            jsonObject.put("duration", patchApplyTime);
            if (currentApkFile != null) {
                // 源apk包名
                jsonObject.put("apkPackage", downloadTask.getPackageName());
                // 文件合成之前的存储空间
                jsonObject.put("beforeStorage", currentStorage);
                // 文件合成错误时获取存储信息
                jsonObject.put("currentStorage", DownloadUtils.getStorageInfo());
                // 任务添加时间
                long taskAddTime = readDownloadInfo(downloadTask, "task_add_time", 0L);
                jsonObject.put("addTaskTime", taskAddTime);
                // 合成前源文件的MD5
                String apkMD5 = downloadTask.getExtra("download.log.patch.update.apk.md5", "");
                jsonObject.put("apkMD5", apkMD5);
                // 合成前源文件的签名
                String apkSign = downloadTask.getExtra("download.log.patch.update.apk.sign", "");
                jsonObject.put("apkSign", apkSign);
                // 合成前源文件的版本名
                String apkVersionName = downloadTask.getExtra("download.log.patch.update.apk.version.name", "");
                jsonObject.put("apkVersionName", apkVersionName);
                // 合成前源文件的版本code
                int apkVersionCode = downloadTask.getExtra("download.log.patch.update.apk.version.code", 0);
                jsonObject.put("apkVersionCode", apkVersionCode);
                // 获取当前源文件信息
                String msg = "exists:" + currentApkFile.exists() + ", canRead:" + currentApkFile.canRead() +
                        ", lastModified:" + currentApkFile.lastModified();
                jsonObject.put("currentApkFileInfo", msg);
                // 当前源文件路径
                jsonObject.put("currentApkFilePath", currentApkFile);
                // 当前源文件MD5
                String currentApkMD5 = DownloadUtils.getFileMd5(currentApkFile);
                jsonObject.put("currentApkMD5", currentApkMD5);
                // 当前源文件版本名
                String currentApkVersionName = AppHelper.getVersionNameByApkPath(currentApkFile.getAbsolutePath());
                jsonObject.put("currentApkVersionName", currentApkVersionName);
                // 当前源文件版本Code
                int currentApkVersionCode = AppHelper.getVersionCodeByApkPath(currentApkFile.getAbsolutePath());
                jsonObject.put("currentApkVersionCode", currentApkVersionCode);
                // 硬件信息
                jsonObject.put("hardware", Build.HARDWARE);
            }

            buildDownloadLogData(downloadTask, 1409, jsonObject);
        } catch (Throwable throwable) {
            Logger2.w(throwable);
        }
    }

    public static void onFileNotFoundError(DownloadTask task, Response response) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (response != null) {
                jsonObject.put("statusCode", response.code());
                putNamedHeaders(response.headers(), jsonObject, "responseHeader");
            }
            buildDownloadLogData(task, 1420, jsonObject);
        } catch (Throwable e) {
            Logger2.w(e);
        }
    }

    private static void putNamedHeaders(Headers headers, JSONObject jsonObject, String nameKey) throws JSONException {
        if (headers == null) {
            return;
        }
        JSONObject headerJson = new JSONObject();
        for (String name : headers.names()) {
            headerJson.put(name, headers.get(name));
        }
        jsonObject.put(nameKey, headerJson);
    }

    private void putTaskHeaders(HeadResponse headResponse, JSONObject jsonObject) throws JSONException {
        if (headResponse == null) {
            return;
        }
        Headers headers = headResponse.headers();
        putHeaders(headers, jsonObject);
    }

    private void putHeaders(Headers headers, JSONObject jsonObject) throws JSONException {
        if (headers == null) {
            return;
        }

        if (headers != null) {
            Set<String> names = headers.names();
            for (String key : names) {
                jsonObject.put(key, headers.get(key));
            }
        }
    }

    private void putResponseInfo(Response response, JSONObject jsonObject) throws JSONException {
        if (response == null) {
            return;
        }
        putObject("httpCode", response.code(), jsonObject);
        putObject("message", response.message(), jsonObject);
        putHeaders(response.headers(), jsonObject);
    }

    public void onCheckTotal(DownloadTask downloadTask, long checkTotal, HeadResponse headResponse) {
        if (downloadTask == null) {
            return;
        }

        if (headResponse == null) {
            return;
        }

        if (downloadTask.getTotalBytes() != checkTotal) {
            //获取总大小异常
            write("api total=" + downloadTask.getTotalBytes());
            write("cdn head total=" + checkTotal);
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("api_total", downloadTask.getTotalBytes());
                jsonObject.put("cdn_total", checkTotal);
                jsonObject.put("obb_list", downloadTask.getExtra("download.ppk.json.key", ""));

                putTaskHeaders(headResponse, jsonObject);

                DownloadLogger.buildDownloadLogData(downloadTask, 1105, jsonObject);
            } catch (JSONException e) {
                Logger2.e(e);
            }
        }
    }

    public void onVerifyFailure(DownloadTask downloadTask, HeadResponse headResponse, PieceStreamBuffer
            verifyBuffer, int startPiece, int endPiece, long position, String contentTr, String contentDown) {
        if (downloadTask == null) {
            return;
        }
        if (headResponse == null) {
            return;
        }
        if (verifyBuffer == null) {
            return;
        }

        int offset = verifyBuffer.getPieceVerifyOffset();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ex", 1);
            jsonObject.put("position", position);
            jsonObject.put("startPieceOffset", startPiece);
            jsonObject.put("endPieceOffset", endPiece);
            jsonObject.put("piece_offset", offset);
            jsonObject.put("first_ten_bytes", verifyBuffer.getFirstTenBuffer());
            jsonObject.put("last_ten_bytes", verifyBuffer.getLastTenBuffer());
            jsonObject.put("tr_sha", contentTr);
            jsonObject.put("down_sha", contentDown);
            jsonObject.put("tr_id", downloadTask.getExtra("download.tr.id", ""));

            putTaskHeaders(headResponse, jsonObject);

            buildDownloadLogData(downloadTask, 1410, jsonObject);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    public void onDownloadTrMD5Error(DownloadTask downloadTask, Response response, String trUrl,
                                     String contextSha1, String sha1File) {
        if (downloadTask == null) {
            return;
        }
        if (response == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trId", trUrl);
            jsonObject.put("type", 1);

            jsonObject.put("data_md5", sha1File);
            jsonObject.put("context_md5", contextSha1);

            putResponseInfo(response, jsonObject);

            buildDownloadLogData(downloadTask, 1411, jsonObject);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    public void onDownloadTrFileFailure(DownloadTask downloadTask, Response response, String msg, String trId,
                                        String url) {
        if (downloadTask == null) {
            return;
        }
        if (response == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trId", msg);

            jsonObject.put("type", 0);
            jsonObject.put("msg", trId);
            jsonObject.put("error", url);

            putResponseInfo(response, jsonObject);

            buildDownloadLogData(downloadTask, 1411, jsonObject);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    public void onUrlKidnap(DownloadTask downloadTask, Response response) {
        if (downloadTask == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_md5", downloadTask.getDownloadMd5());

            if (response != null) {
                jsonObject.put("httpCode", response.code());
                jsonObject.put("httpContent", readResponseContent(response));
            }
            putResponseInfo(response, jsonObject);

            buildDownloadLogData(downloadTask, 1002, jsonObject);
        } catch (JSONException e) {
            Logger2.e(e);
        }
    }

    public void onDnsKidnap(DownloadTask downloadTask, Response headResponse, Response downloadResponse, int code, Throwable throwable) {
        if (downloadTask == null) {
            return;
        }
        String stackTrace = DownloadUtils.buildStackTrace(throwable);
        writeFailure(code, stackTrace);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statusCode", code);
            jsonObject.put("throwable", stackTrace);
            if (headResponse != null) {
                JSONObject headJson = new JSONObject();
                putResponseInfo(headResponse, headJson);
                jsonObject.put("headRequestHeader", headJson);
            }
            if (downloadResponse != null) {
                JSONObject downloadJson = new JSONObject();
                putResponseInfo(downloadResponse, downloadJson);
                jsonObject.put("downloadRequestHeader", downloadJson);
            }

            buildDownloadLogData(downloadTask, 1001, jsonObject);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    public void onHttpDns(DownloadTask downloadTask, DnsResult dnsResult) {
        if (downloadTask == null) {
            return;
        }
        if (dnsResult == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("host", dnsResult.getHostName());
            jsonObject.put("dns_type", dnsResult.getDnsType().getValue());
            int logCode;
            if (dnsResult.isEmpty()) {
                logCode = 1403;
            } else {
                dnsResult.buildError(jsonObject);
                logCode = 1401;
            }
            buildDownloadLogData(downloadTask, logCode, jsonObject);
        } catch (JSONException e) {
            Logger2.e(e);
        }
    }

    public static void onInstall(DownloadTask downloadTask) {
        try {
            JSONObject jsonObject = new JSONObject();
            String patchLogPath = downloadTask.getExtra("log_file", "");
            patchLogPath = patchLogPath.replace("meta", "install");

            String content = FileUtils.readFile(patchLogPath);
            if (TextUtils.isEmpty(content)) {
                return;
            }
            jsonObject.put(DownloadLogger.JSON_KEY_LOG, content);
            buildDownloadLogData(downloadTask, 1421, jsonObject);
        } catch (JSONException e) {
            Logger2.e(e);
        }
    }

    public static void onInstallFinish(InstallTask installTask) {
        if (installTask == null) {
            return;
        }
        JSONObject codeMsg = installTask.getCodeMsg();
        JSONObject downloadInfo = installTask.getDownloadInfo();
        fillCommonInfo(1417, codeMsg, downloadInfo);
        buildDownloadLogData(downloadInfo);
    }

    public static JSONObject buildDownloadLogData(DownloadTask downloadTask, int errCode, JSONObject errMsg) throws JSONException {
        if (!(boolean) ConfigHelper.getValue(SysConfigKey.IS_REPORT_ERROR_LOG)) {
            return new JSONObject();
        }
        JSONObject jsonObject = new JSONObject();
        fillDownloadInfo(downloadTask, jsonObject);
        fillCommonInfo(errCode, errMsg, jsonObject);
        return buildDownloadLogData(jsonObject, downloadTask);
    }

    public static JSONObject buildDownloadLogData(JSONObject jsonObject) {
        return buildDownloadLogData(jsonObject, null);
    }

    public static JSONObject buildDownloadLogData(JSONObject jsonObject, DownloadTask downloadTask) {
        if (!(boolean) ConfigHelper.getValue(SysConfigKey.IS_REPORT_ERROR_LOG)) {
            return new JSONObject();
        }
        loadDns(new LoadDnsCallBack() {
            @Override
            public void onLoad(DnsInfo dnsInfo) {
                if (null != dnsInfo) {
                    putObject("user_ip", dnsInfo.getUserIP(), jsonObject);
                    putObject("dns", dnsInfo.getDNS(), jsonObject);
                }
                sendDownloadLogData(jsonObject);
            }
        });
        Logger2.i("开始发送日志:" + jsonObject);
        return jsonObject;
    }

    public static void sendDownloadLogData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        Logger logger = DownloadManager.getInstance().getLogger();
        if (logger != null) {
            logger.writeLog(jsonObject);
        }
    }


    public String readResponseContent(Response response) {
        String response_content = "";
        try {
            String content = response.toString() + "\n" + response.body();
            if (content != null) {
                response_content = response.body().string();
            }
        } catch (IOException e) {
        }
        return response_content;
    }

    protected static Map<String, DnsInfo> mDnsMap = new ConcurrentHashMap<>();

    public static void loadDns(final LoadDnsCallBack callBack) {
        if (callBack == null) {
            return;
        }

        String netTypeName = NetworkStatusManager.getCurrentNetwork().getNetworkTypeName();
        DnsInfo dnsInfo = mDnsMap.get(netTypeName);
        if (dnsInfo != null) {
            callBack.onLoad(dnsInfo);
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            TaskUtil.main(new Runnable() {
                @Override
                public void run() {
                    loadDns(callBack);
                }
            });
            return;
        }

        final String finalNetTypeName = netTypeName;
        final DnsLoader dnsLoader = new DnsLoader();
        dnsLoader.loadData(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DnsInfo dnsModel = dnsLoader.getDnsModel();
                callBack.onLoad(dnsModel);
                if (dnsModel != null) {
                    mDnsMap.put(finalNetTypeName, dnsModel);
                }
            }
        });
    }

    /**
     * 记录一下任务详细数据
     *
     * @param downloadTask
     */
    public static void fillDownloadInfo(DownloadTask downloadTask, JSONObject jsonObject) {
        if (downloadTask == null) return;
        try {
            String uuid = getString("download_uuid", downloadTask.getExtras());
            putObject("uuid", uuid, jsonObject);
            putObject("packageName", downloadTask.getPackageName(), jsonObject);
            String url = downloadTask.getDownloadUrl();
            putObject("url", url, jsonObject);

            if ("temp".equals(downloadTask.getAppName()) && !TextUtils.isEmpty(URLUtil.guessFileName(url, null, null))) {
                String appName = URLUtil.guessFileName(url, null, null);
                putObject("appName", appName, jsonObject);
            } else {
                String appName = downloadTask.getAppName();
                putObject("appName", appName, jsonObject);
            }

            int appId = downloadTask.getExtra("extra.download.appid", 0);
            putObject("appId", appId, jsonObject);

            String pageTrace = downloadTask.getExtra("extra.download.pace.trace", "");
            putObject("pageTrace", pageTrace, jsonObject);

            int urlTryCount = getInt("url_try_count", downloadTask.getExtras());
            putObject("url_try_count", urlTryCount, jsonObject);

            putObject("downloadType", downloadTask.getDownloadImplType().getName(), jsonObject);

            DnsKidnapTuner.HostKind hostKind = DnsKidnapTuner.HostKind.valueOf(downloadTask.getExtra("download.dns.kidnap.host.key", 0));
            putObject("host", hostKind != null ? hostKind.toString() : "null", jsonObject);

            DnsType dnsType = DnsType.valueOf(downloadTask.getExtra("download.open.http.dns", 0));
            putObject("dnsType", dnsType != null ? dnsType.toString() : "null", jsonObject);

            String source = downloadTask.getMimeType();
            putObject("contentType", source, jsonObject);
            String ip = downloadTask.getExtra("download.server.ip");
            putObject("serverIP", ip, jsonObject);
        } catch (Throwable throwable) {
            putObject("throwable", android.util.Log.getStackTraceString(throwable), jsonObject);
        }
    }

    /**
     * 记录下载过程异常信息
     *
     * @param errCode
     * @param logContent 一些需要单独自定义的参数, 比如下载失败原因等
     * @param jsonObject
     */
    public static void fillCommonInfo(int errCode, JSONObject logContent, JSONObject jsonObject) {
        putObject("udid", ConfigHelper.getValue(SysConfigKey.APP_UDID), jsonObject);

        putObject("uid", ConfigHelper.getValue(SysConfigKey.AUTH_USER_ID), jsonObject);
        putObject("log_time", System.currentTimeMillis(), jsonObject);
        putObject("deviceId", ConfigHelper.getValue(SysConfigKey.UNIQUEID), jsonObject);
        String deviceName = (String) ConfigHelper.getValue(SysConfigKey.DEVICE_NAME);
        deviceName = deviceName.matches("[a-zA-Z0-9- ._]*") ? deviceName : URLEncoder.encode(deviceName);
        putObject("device_name", deviceName, jsonObject);
        putObject("device_brand", Build.MANUFACTURER, jsonObject);
        putObject("app_version", ConfigHelper.getValue(DownloadConfigKey.APP_DISPLAY_VERSION), jsonObject);
        putObject("os_version", Build.VERSION.RELEASE, jsonObject);
        putObject("imsi", DeviceUtils.getImsi(), jsonObject);
        putObject("net_type", NetworkStatusManager.getCurrentNetwork().getNetworkTypeName(), jsonObject);
        putObject("code", errCode, jsonObject);
        putObject("code_msg", logContent, jsonObject);

        putObject("threadName", Thread.currentThread().getName(), jsonObject);
    }

    @SuppressLint("MissingPermission")
    private static String getNetworkInfoText() {
        try {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("网络类型信息:");
            NetworkInfo networkInfo = null;
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            if (networkInfo != null) {
                stringBuilder.append(networkInfo.toString());
            }

            String host = android.net.Proxy.getDefaultHost();
            stringBuilder.append(", 代理信息:").append(host);
            return stringBuilder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void onSuccess(DownloadTask downloadTask) {
        if (downloadTask == null) return;

        long allTimeMillis = getLong("all_time", downloadTask.getExtras());
        double allTime = allTimeMillis / 1000d;
        if (allTime == 0) {
            allTime = -1;
        }
        double avg_speed = downloadTask.getTotalBytes() / allTime;
        //速度的阀值
        int downloadSpeedThreshold = (Integer) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_SPEED_THRESHOLD);
        write("allTime=" + (allTime) + "S, avg_speed=" + StringHelper.formatByteSize((long)
                avg_speed) + "/S");
        JSONObject jsonObject = new JSONObject();
        try {
            long hightSpeed = getLong("high_speed", downloadTask.getExtras());
            long lowSpeed = getLong("low_speed", downloadTask.getExtras());
            jsonObject.put("avg_speed", avg_speed);
            jsonObject.put("high_speed", hightSpeed);
            jsonObject.put("low_speed", lowSpeed);

            if (avg_speed / 1024 < downloadSpeedThreshold && avg_speed >= 0) {
                buildDownloadLogData(downloadTask, 1103, jsonObject);
            }
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    /**
     * 上传下载结果日志
     *
     * @param downloadTask
     * @param result
     */
    public void uploadDownloadResultLog(DownloadTask downloadTask, String result) {
        try {
            JSONObject downInfoJson = downloadTask.getExtra("downInfoJson");
            if (downInfoJson == null || downInfoJson.length() == 0) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", downInfoJson.opt("download_uuid"));
            jsonObject.put("add", downInfoJson.opt("task_add_time"));
            jsonObject.put("start", downInfoJson.opt("start_time"));
            jsonObject.put("end", downInfoJson.opt("end_time"));
            jsonObject.put("result", result);

            if ("success".equals(result)) {
                //下载成功的时候
                long allTime = getLong("all_time", downloadTask.getExtras());
                jsonObject.put("duration", allTime);
                jsonObject.put("totalSize", downloadTask.getTotalBytes());
                jsonObject.put("via", downloadTask.getExtra("download.request.header.via", ""));
            }
            buildDownloadLogData(downloadTask, 1407, jsonObject);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    public static String byteArray2Hex(byte[] bytes, String separator) {
        return byteArray2Hex(bytes, 0, bytes.length, separator);
    }

    public static String byteArray2Hex(byte[] bytes, int start, int length, String separator) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = start; i < start + length; ++i) {
            if (separator != null && i > 0) {
                hex.append(separator);
            }
            String b = Integer.toHexString(bytes[i] & 255);
            if (b.length() == 1) {
                hex.append("0");
            }
            hex.append(b);
        }
        return hex.toString();
    }

    public static void onTRFileError(Throwable throwable, DownloadTask task) {
        onTRFileError(throwable, task, "");
    }

    public static void onTRFileError(Throwable throwable, DownloadTask task, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            String trUrl = task.getExtra("download.tr.url", "");
            jsonObject.put("trUrl", trUrl);

            String tr_file = task.getExtra("tr_file", "");
            File file = new File(tr_file);
            String trFileInfo = "exist:" + file.exists() + ",lastModify:" + file.lastModified() + ", canRead:" +
                    file.canRead() + ", length:" + file.length();
            jsonObject.put("trFileInfo", trFileInfo);
            String stackTrace = Log.getStackTraceString(throwable);
            jsonObject.put("throwable", stackTrace);
            jsonObject.put("msg", msg);
            buildDownloadLogData(task, 1419, jsonObject);
        } catch (Throwable e) {
            Logger2.w(e);
        }
    }

    /**
     * 写重试信息
     *
     * @param tryTimes 重试次数
     */
    public synchronized void writeRetry(int tryTimes) {
        writeTime();
        write("onRetry,executionCount=" + tryTimes);
    }

    public void writeTime() {
        write(DateFormatter.format("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis())));
    }

    public synchronized void writeFailure(int statusCode, String responseHeader) {
        write("onFailure,code=" + statusCode);
        if (responseHeader != null) {
            write("error=" + responseHeader);
        }
    }

    public void onTrVerifyFailure(DownloadTask downloadTask, HeadRequest headRequest) {
        if (downloadTask == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String trUrl = downloadTask.getExtra("download.tr.url", "");
            jsonObject.put("trUrl", trUrl);

            StringBuilder stringBuilder = new StringBuilder();
            String tr_file = downloadTask.getExtra("tr_file", "");
            File file = new File(tr_file);
            if (file.exists()) {
                InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                int bs = 20;
                byte[] buffer = new byte[bs];
                int len = -1;
                while ((len = inputStream.read(buffer)) != -1) {
                    stringBuilder.append(byteArray2Hex(buffer, 0, len, " "));
                    stringBuilder.append("\n");
                }
            }
            jsonObject.put("trInfo", stringBuilder.toString());
            flushLog2File(downloadTask, headRequest);
            addFileLog(jsonObject, downloadTask);

            buildDownloadLogData(downloadTask, 1415, jsonObject);
        } catch (Throwable e) {
            Logger2.w(e);
        }
    }

    public void writeSocketInfo(Interceptor.Chain chain, Response.Builder builder) {
        try {
            // 获取Connection对象
            Connection connection = chain.connection();
            if (connection != null) {
                // 获取Socket对象
                Socket socket = connection.socket();

                if (socket != null) {
                    InetAddress address = socket.getInetAddress();
                    writeWithName("socketInfo.", "Socket info address:{}, port:{}, localAddress:{}", address, socket.getPort(), socket.getLocalSocketAddress());
                    if (builder != null) {
                        builder.addHeader("serverIp", address.getHostAddress());
                        Request request = chain.request();
                        if (request != null) {
                            HttpUrl httpUrl = request.url();
                            if (httpUrl != null) {
                                builder.addHeader("url", httpUrl.toString());
                            }
                        }
                    }
                }
                Route route = connection.route();
                if (route != null) {
                    Proxy proxy = route.proxy();
                    if (proxy != null) {
                        writeWithName("socketInfo.", "Route info proxy:{}", proxy);
                    }
                }

            }
        } catch (Throwable e) {
            writeWithName("socketInfo.", "writeSocketInfo error ", e.getMessage());
        }
    }

    public void writeProcessFailure(Interceptor.Chain chain, IOException e) {
        try {
            if (!(e instanceof ProtocolException)) {
                return;
            }
            Connection connection = chain.connection();
            BufferedSource mSource = (BufferedSource) ReflectionUtils.getField(connection, RealConnection.class, "source");
            if (mSource != null && !mSource.exhausted()) {
                String socketInfo = mSource.readUtf8();
                writeWithName("socketInfo.", "读取Socket 内容: {}", socketInfo);
            }
        } catch (Throwable ignore) {
        }
    }

    public void writeFailureInfo(DownloadTask downloadTask, Interceptor.Chain chain, Response response) {
        try {
            if (response == null) {
                return;
            }
            if (response.isSuccessful()) {
                return;
            }
            writeSocketInfo(chain, null);

            StringBuilder failureInfo = new StringBuilder();
            failureInfo.append("请求返回码:")
                    .append(response.code());
            if (response.isRedirect()) {
                failureInfo.append("\n")
                        .append("url redirect");

                Headers headers = response.headers();
                failureInfo.append("\n")
                        .append("header信息:")
                        .append(headers.toString());
                JSONObject jsonObject = new JSONObject();
                String networkInfoText = getNetworkInfoText();
                jsonObject.put("wifiInfo", networkInfoText);

                HttpUrl httpUrl = chain.request().url();
                String requestUrl = httpUrl.toString();
                jsonObject.put("requestUrl", requestUrl);

                for (String key : headers.names()) {
                    jsonObject.put(key, headers.get(key));
                }
            }
            write(failureInfo.toString());
        } catch (Throwable e) {
            write(android.util.Log.getStackTraceString(e));
        }
    }

    public static <T> T readDownloadInfo(DownloadTask downloadTask, String key, T def) {
        JSONObject downInfoJson = (JSONObject) downloadTask.getExtra("downInfoJson");
        if (downInfoJson == null) {
            return def;
        }
        Object opt = downInfoJson.opt(key);
        return (T) (opt == null ? def : opt);
    }

    public static String readDownloadInfoStr(DownloadTask task, String key) {
        return readDownloadInfo(task, key, "").toString();
    }

    public static void writeDownloadInfo(DownloadTask downloadTask, String key, Object value) {
        JSONObject downloadInfo = (JSONObject) downloadTask.getExtra("downInfoJson");
        if (downloadInfo == null) {
            downloadInfo = new JSONObject();
            downloadTask.putExtra("downInfoJson", downloadInfo, false);
        }
        try {
            downloadInfo.put(key, value);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }

    public static String readDownloadLog(DownloadTask task, boolean compress) {
        StringBuilder stringBuilder = new StringBuilder();
        String log_file = task.getExtra("log_file", "");
        if (!TextUtils.isEmpty(log_file)) {
            String content = FileUtils.readFile(log_file);
            content = content.trim();
            content = content.replace("\\u0000", "");
            stringBuilder.append(content);
        }

        String content = stringBuilder.toString();
        if (compress) {
            content = DownloadUtils.compress(content);
        }
        return content;
    }
}
