package com.framework.net.okhttp3;

import com.framework.providers.HttpExceptionCallback;

import java.util.List;

/**
 * Request parameters
 * Attach parameters to the tag of the request to make it easier to handle the request
 */
public class RequestOptions {
    /**
     * Http request exception hook
     */
    private List<HttpExceptionCallback> exceptionHandlers;
    /**
     * Retry attempts
     */
    private int retryCount;
    /**
     * Whether to support httpdns parsing
     */
    private boolean supportHttpDns = true;
    /**
     * Whether to change host
     */
    private boolean changeHost = false;
    /**
     * Interface type
     */
    private int apiType;

    public int getApiType() {
        return apiType;
    }

    public List<HttpExceptionCallback> getExceptionHandlers() {
        return exceptionHandlers;
    }

    /**
     * Get the number of retries
     *
     * @return when a request exception occurred, try to set the number of times
     * eg: 1: Send a total of 2 requests, ie try once more
     * 0: Total sending request once, no retry
     * a negative value yields 3
     */
    public int getRetryCount() {
        // Unset defaults to 0, i.e. no retry; a negative value gives 3 retries, i.e. four requests
        // in total.
        return retryCount < 0 ? 3 : retryCount;
    }

    /**
     * Name is kept as spelled; it returns the changeHost flag.
     */
    public boolean isChanageHost() {
        return changeHost;
    }

    /**
     * Do you support HttpDns?
     *
     * @return whether HttpDns is supported, true by default
     */
    public boolean isSupportHttpDns() {
        // Defaults to true, so HttpDns is used unless explicitly turned off.
        return supportHttpDns;
    }

    public void setApiType(int apiType) {
        this.apiType = apiType;
    }

    public void setChanageHost(boolean changeHost) {
        this.changeHost = changeHost;
    }

    public void setExceptionHandlers(List<HttpExceptionCallback> exceptionHandlers) {
        // The list is stored as given; ExceptionCallbackInterceptor reads it on each failure.
        this.exceptionHandlers = exceptionHandlers;
    }

    /**
     * Set the number of retries when a request exception occurs
     *
     * @param retryCount Number of attempts
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Set whether HttpDns is supported. The default is on.
     *
     * @param supportHttpDns Whether to support
     */
    public void setSupportHttpDns(boolean supportHttpDns) {
        this.supportHttpDns = supportHttpDns;
    }
}
