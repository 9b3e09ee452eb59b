package com.download.okhttp.retry;

/**
 * 设置 retry 检查的接口
 */
public interface IHttpRequestRetry {
    /**
     *
     * @param exception The cause of the last request failure
     * @param executionCount The number of times this method has been invoked for this request
     * @return true if this request should be retried, false otherwise
     */
    boolean retryRequest(Exception exception, int executionCount);
}
