/*
 * Downloads one byte range of a file as a sub-task of a parent HeadRequest. The constructor reads
 * offsets, resume position and paths from a task JSON and fills empty strings from the download
 * model. getHttpRequest asks for the remaining range, onPreProcessResponse can reject the reply,
 * and onProcessResponse writes the body into the shared file at mPosition. As it writes, it
 * mirrors the new position into the same JSON and forwards byte counts to the parent. On stream,
 * close or no-space failures, mPosition is moved back 10 KB and an exception is thrown, so the
 * next request re-fetches that overlap.
 */
package com.download.okhttp.request;

import android.text.TextUtils;
import android.util.Log;

import com.download.exception.DownloadFileMissingException;
import com.download.exception.NoSpaceException;
import com.download.log.DownloadLogger;
import com.download.okhttp.HeadResponse;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.download.okhttp.kidnaps.KidnapException;
import com.download.okhttp.retry.IHttpRequestRetry;
import com.download.okhttp.retry.NetworkRetryPolicy;
import com.download.stream.FileDownloadOutputStream;
import com.framework.utils.JsonUtils;
import com.framework.utils.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 下载子任务
 */

public class DownloadTask extends OkHttpDownloadRequest {
    /**
     * 10240 bytes subtracted from mPosition after a failure, so the next Range request starts that
     * far before the failure point.
     */
    protected final int ERROR_ROLLBACK_LEN = 1024 * 10;

    private int taskType;
    protected HeadResponse mHeadResponse;
    protected HeadRequest mRequest;
    protected JSONObject mTaskJson;
    protected long mStartOffset;
    protected long mEndOffset;
    protected long mTotal;
    /**
     * Value of mPosition when the current onProcessResponse began, the baseline for checkpoints
     * and speed.
     */
    protected long mStartPostion;
    /**
     * Absolute file offset of the next byte to write; volatile because getSpeed and
     * isDownloadFinish may read it from other threads.
     */
    protected volatile long mPosition = 0;
    protected int mTaskNumber;
    protected String mDownloadUrl;
    protected String mFilePath;
    protected String mApiMd5;
    protected long mStartTime;
    protected NetworkRetryPolicy retryHandler;

    public DownloadTask(HeadRequest request, JSONObject taskJson) {
        super(request.getDownloadModel());
        mRequest = request;
        mTaskJson = taskJson;
        parse(mTaskJson);
    }

    protected void parse(JSONObject doc) {
        mStartOffset = JsonUtils.getLong("startOffset", doc);
        mEndOffset = JsonUtils.getLong("endOffset", doc);
        mPosition = JsonUtils.getLong("position", doc);
        mTotal = JsonUtils.getLong("total", doc);
        mTaskNumber = JsonUtils.getInt("taskNumber", doc);

        // The range is inclusive, so a task from 0 to 999 gets a total of 1000.
        if (mTotal == 0) {
            mTotal = (mEndOffset - mStartOffset) + 1;
        }

        mDownloadUrl = JsonUtils.getString("downloadUrl", doc);
        mFilePath = JsonUtils.getString("filePath", doc);
        taskType = JsonUtils.getInt("taskType", doc);
        mApiMd5 = JsonUtils.getString("apiMd5", doc);


        // Runs after all string fields are read, because it only replaces values that are still
        // empty.
        executeWithRetry();

    }

    // 缺省值从下载模型中补齐
    private void executeWithRetry() {
        if (TextUtils.isEmpty(mDownloadUrl)) {
            mDownloadUrl = mDownloadModel.getDownloadUrl();
        }

        if (TextUtils.isEmpty(mFilePath)) {
            mFilePath = mDownloadModel.getFileName();
        }

        if (TextUtils.isEmpty(mApiMd5)) {
            mApiMd5 = mDownloadModel.getDownloadMd5();
        }
    }

    @Override
    public OkHttpClient getHttpClient() {
        return mRequest.getHttpClient();
    }

    @Override
    public Request getHttpRequest() {
        // The range resumes from mPosition, not mStartOffset, and the end is inclusive: position
        // 5000 and end 9999 give "bytes=5000-9999".
        String range = "bytes=" + mPosition + "-" + mEndOffset;
        DownloadLogger.writeLog("startOffset:{}, endOffset:{}, range:{}", mStartOffset, mEndOffset, range);
        // The model, logger and parent request ride along as typed tags, so code holding only the
        // Request can reach them.
        return new Request.Builder().addHeader("range", range).url(mDownloadUrl).tag(mDownloadModel)
                .tag(DownloadLogger.class, getLog()).tag(HeadRequest.class, mRequest).build();
    }

    @Override
    public void onFinish() {
        // The parent is counted down before the base class finishes.
        mRequest.countDown(this);
        super.onFinish();
        DownloadLogger.writeLog("task finish\n\n\n\n");
    }

    @Override
    public boolean isCancelled() {
        return mRequest.isCancelled();
    }

    @Override
    protected boolean waitNetwork() {
        return false;
    }

    @Override
    protected void onPreProcessResponse(Response response) throws IOException {
        // Built before the DNS check, so mHeadResponse is set even when the checks below are
        // skipped.
        mHeadResponse = new HeadResponse(response, mApiMd5);

        // 不允许切换 DNS 时不做劫持检查
        if (!DnsKidnapTuner.allowChangeDns(mDownloadModel)) {
            return;
        }

        // 非206状态码
        if (mHeadResponse.code() != 206) {
            // Aborts the parent, stopping every range and not just this one, before signalling the
            // hijack.
            mRequest.abortTask();
            throw new KidnapException("错误的http code " + mHeadResponse.code() + ",非 206 ");
        }

        // 劫持
        if (mHeadResponse.isKidnaps()) {
            mRequest.abortTask();
            throw new KidnapException("md5 错误 contextMd5:" + mHeadResponse.getContextMd5() + ", apiMd5:" + mApiMd5);
        }

    }

    @Override
    protected void onProcessResponse(Response response) throws IOException {
        InputStream inputStream = null;
        int len = 0;
        FileDownloadOutputStream outputStream = null;
        int lastLen = 0;
        boolean flushVaccinateCalled = false;
        // Local copy kept for the last-stream log in finally, which may run after mPosition has
        // been rolled back.
        long position = mPosition;
        mStartPostion = mPosition;
        // With a total of 1,000,000, the file is flushed and checked every 100,000 bytes written
        // in this pass. A total under 10 gives a gap of 0, so the check runs after every chunk.
        long logGap = mTotal / 10;//同步检查步长
        long logNext = logGap;//下一次同步检查点
        boolean needWriteFirstStream = true;
        File file = new File(mFilePath);
        byte[] buffer = new byte[1024 * 8];

        try {
            if (!response.isSuccessful()) {
                DownloadLogger.writeLog("response isSuccessful:false, mErrorCount:{}, {}", executionCount, response);
                throw new IOException("response.isSuccessful() return false");
            }

            inputStream = response.body().byteStream();
            // The file must already exist; the stream seeks to mPosition, so each range writes in
            // place within the shared file.
            if (!file.exists()) {
                throw new DownloadFileMissingException("No such file or directory:" + file);
            }
            outputStream = new FileDownloadOutputStream(file);
            outputStream.seek(mPosition);


            Thread thread = Thread.currentThread();
            mStartTime = System.currentTimeMillis();
            // Stops on parent cancel, thread interrupt or end of stream; mCallCancel is only
            // checked after a read has returned.
            while (!isCancelled() && !thread.isInterrupted() && (len = inputStream.read(buffer)) != -1) {
                if (mCallCancel) {
                    break;
                }
                if (needWriteFirstStream) {
                    needWriteFirstStream = false;
                    // Only the first chunk of each pass is logged, with the offset it was written
                    // at.
                    getLog().writeFirstStream(buffer, len, mDownloadModel, position);//第一次读到的流写日志
                }

                outputStream.write(buffer, 0, len);
                mPosition += len;
                position = mPosition;
                // Called after mPosition is advanced, so the JSON receives the new offset.
                sendProgress(len);
                if (mPosition - mStartPostion > logNext) {
                    checkSyncFileExists(file, outputStream);
                    logNext += logGap;
                }
                lastLen = len;
            }

            // A complete inclusive range ends with mPosition at mEndOffset + 1. Ending at 50000
            // with end 99999 moves mPosition to 39760, and the message shows that rolled-back
            // value.
            if (!isCancelled() && mPosition <= mEndOffset && !mCallCancel) {
                DownloadLogger.writeLog("读流结束, 但已读取的字节数 {} 少于总字节数 {}, 异常重试", mPosition, mEndOffset);
                mPosition -= ERROR_ROLLBACK_LEN;
                throw new IOException("content len exception, expected " + (mEndOffset + 1) + " but " + mPosition);
            }

            // Reset after a full range is read.
            executionCount = 0;
            // Set once the range is complete, so finally does not log the end twice.
            flushVaccinateCalled = true;
            getLog().writeLastStream(buffer, lastLen, mDownloadModel, position);
            DownloadLogger.writeLog("写流结束：mRequest.isCancelled={}, mCall.isCanceled={}, mCallCancel={}, pos={}, lastLen={}, len={}",
                    isCancelled(), mCall.isCanceled(), mCallCancel, position, lastLen, len);
            writeDurationAndSpeed(mStartTime, mPosition - mStartPostion);

        } catch (IOException e) {
            // handleWithNoSpace has already rolled back progress when it returns true.
            if (handleWithNoSpace(e))
                throw new NoSpaceException(e);
            throw e;
        } finally {//防止最后一条out日志打不出来
            // Reached only when the try block left before marking success, so the closing log is
            // still written.
            if (!flushVaccinateCalled) {
                getLog().writeLastStream(buffer, lastLen, mDownloadModel, position);
                DownloadLogger.writeLog("写流结束：mRequest.isCancelled={}, mCall.isCanceled={}, mCallCancel={}, pos={}, lastLen={}, len={}",
                        isCancelled(), mCall.isCanceled(), mCallCancel, position, lastLen, len);
                writeDurationAndSpeed(mStartTime, mPosition - mStartPostion);
            }
            closeStream(inputStream);
            // Runs last; an exception it throws replaces any exception already leaving the try
            // block.
            closeOutputStream(outputStream);
        }
    }

    /**
     * 写任务的下载速度和下载时长
     *
     * @param startTime 开始时间
     * @param length    下载的字节数
     */
    protected void writeDurationAndSpeed(long startTime, long length) {
        double duration = (System.currentTimeMillis() - startTime) / 1000.0;
        // Bytes per second; a zero duration yields 0 instead of dividing by zero.
        long speed = duration > 0 ? (long) (length / duration) : 0;
        DownloadLogger.writeLog("此次下载时长:{}s, 下载总大小:{}, 平均速度:{}/s", duration, StringHelper.formatByteSize(length), StringHelper.formatByteSize(speed));
    }

    private void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                DownloadLogger.writeLog("inputStream 关闭失败");
                DownloadLogger.writeLog(Log.getStackTraceString(e));
            }
        }
    }

    protected void closeOutputStream(FileDownloadOutputStream out) throws IOException {
        if (out != null) {
            IOException e = null;
            try {
                // Nested finally makes close run even when flushAndSync fails; an exception from
                // close replaces the one from flushAndSync.
                try {
                    out.flushAndSync();
                } finally {
                    out.close();
                }
            } catch (IOException e1) {
                e = e1;
            }
            if (e != null) {
                DownloadLogger.writeLog("outputStream 关闭失败");
                DownloadLogger.writeLog(Log.getStackTraceString(e));
                if (handleWithNoSpace(e)) {
                    throw new NoSpaceException(e);
                }
                // Local position and parent progress are both reduced by the same 10240 bytes,
                // keeping them consistent before the retry.
                mPosition -= ERROR_ROLLBACK_LEN;
                sendProgress(-ERROR_ROLLBACK_LEN);
                DownloadLogger.writeLog("回退进度到 " + mPosition + ", 抛出异常重试");
                throw e;
            }
        }
    }

    protected boolean handleWithNoSpace(IOException exception) {
        // Matches the full stack trace text, which includes nested causes, so a wrapped no-space
        // error is also found.
        String msg = Log.getStackTraceString(exception);

        if (msg != null && msg.contains("No space left on device")) {
            mPosition -= ERROR_ROLLBACK_LEN;
            sendProgress(-ERROR_ROLLBACK_LEN);
            DownloadLogger.writeLog("空间不足, 回退进度到 " + mPosition);
            return true;
        }
        return false;
    }

    /**
     * 检查下载路径是否存在
     */
    protected void checkSyncFileExists(File file, FileDownloadOutputStream out) throws IOException {
        // Returns early when either argument is null.
        if (file == null || out == null) {
            return;
        }

        if (!file.exists()) {
            // A missing file aborts the whole parent download, not only this range.
            mRequest.abortTask();
            throw new DownloadFileMissingException("No such file or directory ：" + file);
        } else {
            out.flushAndSync();
        }
    }

    @Override
    public IHttpRequestRetry getHttpRequestRetry() {
        // Created on first call and reused on later calls.
        if (retryHandler == null) {
            retryHandler = new NetworkRetryPolicy(5, 1500, mDownloadModel);
        }
        return retryHandler;
    }

    protected void sendProgress(int len) {
        // The JSON position is only updated while the model status is 0; the parent is always
        // told, including negative rollbacks.
        if (mDownloadModel.getStatus() == 0) {
            if (mTaskJson != null) {
                JsonUtils.putObject("position", mPosition, mTaskJson);
            }
        }
        mRequest.sendProgress(len);
    }

    public long getTotal() {
        return mTotal;
    }

    public int getTaskType() {
        return taskType;
    }

    public int getSpeed() {
        // KB per second: 2,048,000 bytes over 2000 ms gives 2000 / 2.0 = 1000. Integer division
        // drops any remainder under 1024 bytes.
        long speed = (mPosition - mStartPostion) / 1024;
        double time = System.currentTimeMillis() - mStartTime;
        int realTimeSpeed = time > 0 ? (int) (speed / (time / 1000.0)) : 0;
        return realTimeSpeed;
    }

    public boolean isDownloadFinish() {
        // Requires exact equality: a range from 0 to 999 with total 1000 is finished only at
        // position 1000, and overshooting returns false.
        long byteSize = mPosition - mStartOffset;
        boolean result = byteSize == mTotal;
        return result;
    }

    public long getStartOffset() {
        return mStartOffset;
    }

    public long getPosition() {
        return mPosition;
    }

    @Override
    public com.download.DownloadTask getDownloadModel() {
        return mDownloadModel;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void decreaseForRetry() {//减去每个分任务的重试次数
        // Never drops below zero.
        if (executionCount > 0) {
            executionCount--;
        }
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("下载线程信息{");
        sb.append("mTaskType=");
        sb.append(taskTypeName(taskType));
        sb.append(", mTaskNumber=");
        sb.append(mTaskNumber);
        sb.append(", mPosition=");
        sb.append(mPosition);
        sb.append(", mStartOffset=");
        sb.append(mStartOffset);
        sb.append(", mEndOffset=");
        sb.append(mEndOffset);
        sb.append(", mTotal=");
        sb.append(mTotal);

        // Path and URL are only appended for the task whose range starts at offset 0.
        if (mStartOffset == 0) {
            sb.append(", mFilePath=");
            sb.append(mFilePath);

            sb.append(", mDownloadUrl=");
            sb.append(mDownloadUrl);
        }

        return sb.toString();
    }

    /**
     * Maps 0, 1 and 2 to labels; any other value reads as unknown.
     */
    private String taskTypeName(int taskType) {
        switch (taskType) {
            case 0:
                return "apk下载";
            case 1:
                return "obb下载";
            case 2:
                return "修复下载";
            default:
                return "unknown";
        }
    }

    @Override
    public String getThreadName() {
        // Combines the task number and type label.
        return "下载线程" + mTaskNumber + " " + taskTypeName(taskType);
    }
}
