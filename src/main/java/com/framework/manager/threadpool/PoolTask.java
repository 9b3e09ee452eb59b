/*
 * A Runnable that schedules itself through the shared TaskScheduler; each subclass chooses its
 * pool by key and says how that pool is built.
 */
package com.framework.manager.threadpool;

/**
 * 线程池的单个任务
 */
abstract public class PoolTask implements Runnable {

    protected String taskName=null;

    public PoolTask() {
        // The default name comes from toString(), which runs before subclass fields are set, so an
        // overridden toString sees them uninitialized.
        taskName = toString();
    }

    public PoolTask(String name) {
        taskName = name;
    }

    /**
     * 删除当前的线程任务
     */
    public void cancel() {
        // Removes the task only while it is still queued; a running or finished task is
        // unaffected.
        TaskScheduler.getInstance().removeTask(this);
    }

    /**
     * 获得线程的任务名称
     * @return
     */
    public String getTaskName() {
        // Example: key "io" and name "load" give "io_load".
        return getThreadPoolKey() + "_" + taskName;
    }

    /**
     * 开始执行当前的任务
     */
    public void start() {
        // Usually returns after queuing, but runs the task on this thread when its pool and queue
        // are both full.
        TaskScheduler.getInstance().addTask(this);
    }

    /**
     * 构建当前任务所在的线程池对象
     * @return
     */
    abstract protected BoundedThreadPool buildThreadPool();

    /**
     * 获得当前任务对应线程池的key
     * @return
     */
    abstract protected String getThreadPoolKey();
}
