/*
 * Download thread pool that passes the values 3, 3, 5L and 1000 to BoundedThreadPool. Its
 * overridden execute and hook methods only delegate to the superclass.
 */
package com.download;

import com.framework.manager.threadpool.BoundedThreadPool;

public class DownloadThreadPool extends BoundedThreadPool {
    public DownloadThreadPool() {
        super(3, 3, 5L, 1000);
    }

    @Override
    public void execute(Runnable command) {
        super.execute(command);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }
}
