/*
 * A thread pool with a fixed-capacity task queue whose overflow runs on the submitting thread.
 * Threads beyond the core count start only when the queue is full. Once both the queue and
 * maximumPoolSize are used up, CallerRunsPolicy runs the task synchronously inside the caller of
 * execute.
 */
package com.framework.manager.threadpool;

import android.os.Build;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 有界队列的线程池，队列已满时由调用线程执行任务
 */
public abstract class BoundedThreadPool extends ThreadPoolExecutor {

    public BoundedThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, int queueOffer) {
        // keepAliveTime is read as milliseconds; queueOffer is the queue capacity and must be
        // positive, or the deque constructor throws IllegalArgumentException.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(
                queueOffer), new CallerRunsPolicy());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Idle core threads also exit after keepAliveTime, so an idle pool can shrink to zero
            // threads; this requires keepAliveTime above zero.
            allowCoreThreadTimeOut(true);
        }
    }

    @Override
    public void execute(Runnable task) {
        super.execute(task);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }
}
