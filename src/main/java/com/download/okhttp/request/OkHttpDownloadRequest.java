/*
 * Runs one HTTP download over OkHttp with retries. run checks for cancel, calls onPreRequestStart,
 * then executeWithRetry, and always ends with onFinish. executeWithRetry calls makeRequest in a
 * loop until it returns, the request is cancelled, or the retry handler and onRetry decline
 * another try. makeRequest builds a Call from the subclass's client and request, executes it
 * synchronously, and passes the response through the pre, main and post processing hooks, checking
 * for cancel between each. executionCount holds the number of consecutive failures and is reset
 * when a try succeeds.
 */
package com.download.okhttp.request;

import android.util.Log;

import com.download.DownloadTask;
import com.download.exception.DownloadException;
import com.download.log.DownloadLogger;
import com.download.okhttp.retry.IHttpRequestRetry;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class OkHttpDownloadRequest extends DownloadRequest {

    protected Call mCall;
    protected Response mResponse;

    public OkHttpDownloadRequest(DownloadTask downloadTask) {
        super(downloadTask);
    }

    /**
     * 执行下载请求（可重试）
     */
    private void executeWithRetry() {
        IHttpRequestRetry retryHandler = getHttpRequestRetry();
        boolean isRetry = true; // 第一次执行
        while (isRetry) {
            try {
                makeRequest();
                executionCount = 0;
                break;
            } catch (Exception exception) {
                // A cancel usually makes the aborted call throw; the loop stops here without
                // counting a retry or reporting a failure.
                if (isCancelled()) {
                    break;
                }

                // Pre-increment, so the handler sees 1 on the first failure, 2 on the second, and
                // so on.
                boolean isRetryRequest = retryHandler.retryRequest(exception, ++executionCount);
                DownloadLogger.writeLog("线程发生异常, executionCount:{}, retryHandler.retryRequest :{}", executionCount, isRetryRequest);

                // Subclasses can override onRetry to veto or force a retry; once it returns false
                // the failure hook runs and the loop ends.
                isRetry = onRetry(isRetryRequest, executionCount, exception);
                if (!isRetry) {
                    onFailure(mCall, mResponse, exception);
                } else {
                    DownloadLogger.writeLog(Log.getStackTraceString(exception));
                }

                // Stored on every failure, retried or not, so the most recent error stays
                // readable.
                mThrowable = exception;
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // mCallCancel prevents cancelling the same call twice; makeRequest clears it each time it
        // creates a new call.
        if (mCall != null && !mCall.isCanceled() && !mCallCancel) {
            mCall.cancel();
        }
        mCallCancel = true;
    }

    public Response getResponse() {
        return mResponse;
    }

    public abstract IHttpRequestRetry getHttpRequestRetry();

    protected abstract Request getHttpRequest();

    protected abstract OkHttpClient getHttpClient();

    protected void makeRequest() throws Exception {
        if (isCancelled()) {
            return;
        }
        Request httpRequest = getHttpRequest();
        mCall = getHttpClient().newCall(httpRequest);
        mCallCancel = false;

        mResponse = mCall.execute();

        if (isCancelled()) {
            return;
        }

        // Snapshot taken before a successful status resets the count, so a processing error can
        // restore it. Example: count 2, response 200, onProcessResponse throws; the count goes
        // back to 2 and the retry loop passes 3 to the handler.
        int executionCount = this.executionCount;

        if (mResponse.isSuccessful()) {
            this.executionCount = 0;
        }

        if (isCancelled()) {
            return;
        }
        try {
            onPreProcessResponse(mResponse);
            if (isCancelled()) return;

            onProcessResponse(mResponse);
            if (isCancelled()) return;
            onPostProcessResponse(mResponse);
            if (isCancelled()) {
                return;
            }
        } catch (Exception e) {
            // A DownloadException is rethrown without restoring the count, so after a successful
            // status the handler's count starts again from 1.
            if (e instanceof DownloadException) {
                throw e;
            }
            this.executionCount = executionCount;
            throw e;
        }

    }

    protected boolean onRetry(boolean retryRequest, int executionCount, Exception exception) {
        return retryRequest;
    }

    protected void onFailure(Call call, Response response, Throwable error) {
        DownloadLogger.writeLog("onFailure: {}", Log.getStackTraceString(error));
    }

    protected void onPostProcessResponse(Response response) {
    }

    protected void onPreProcessResponse(Response response) throws IOException {
    }

    protected void onProcessResponse(Response response) throws IOException {
    }

    @Override
    public void run() {
        try {
            if (isCancelled()) {
                return;
            }
            onPreRequestStart();
            if (isCancelled()) {
                return;
            }
            executeWithRetry();
        } catch (Exception error) {
            // Catches what escapes executeWithRetry, such as errors thrown by onPreRequestStart or
            // by the retry handler itself.
            mThrowable = error;
            DownloadLogger.writeLog(Log.getStackTraceString(error));
        } finally {
            onFinish();
        }
    }
}
