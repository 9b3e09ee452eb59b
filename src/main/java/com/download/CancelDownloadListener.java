package com.download;

/**
 * Something running for a download that can be cancelled.
 */
public interface CancelDownloadListener {
    /**
     * Takes no arguments, so each instance must know its own work.
     */
    void cancel();
}
