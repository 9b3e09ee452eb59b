package com.download;

/**
 * Registered with DownloadManager.registerErrorInterceptor; takes over the HTTP errors that the
 * host app must answer (407 with Err-Code 9 or 10). Without one the task gets status 20.
 */
public interface DownloadErrorInterceptor {
    /**
     * httpCode is the HTTP status; task is the download that got it.
     */
    void onCode(int httpCode, DownloadTask task);
}
