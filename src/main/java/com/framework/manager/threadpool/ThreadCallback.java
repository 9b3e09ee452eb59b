package com.framework.manager.threadpool;

/**
 * Result of a task run on a pool thread; called on that thread.
 */
public interface ThreadCallback<T> {

    /**
     * Runs on the pool thread, so UI work has to be posted to the main thread.
     */
    void onCompleted(T result);
}
