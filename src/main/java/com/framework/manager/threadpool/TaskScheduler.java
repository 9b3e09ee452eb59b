/*
 * A lazily created singleton that keeps one BoundedThreadPool per pool key and routes PoolTasks to
 * them. The first task submitted under a key builds that pool through its own buildThreadPool.
 * Later tasks with the same key reuse that pool, whatever their own buildThreadPool would return.
 * stopAllTask shuts every pool down and forgets them, so the next addTask for a key builds a fresh
 * pool.
 */
package com.framework.manager.threadpool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池任务管理
 *
 */
public class TaskScheduler {

    /**
     * Maps each pool key to its pool; addTask reads and fills it under the map's own lock.
     */
    final private HashMap<String, BoundedThreadPool> pools = new HashMap<String, BoundedThreadPool>();
    private static TaskScheduler instance;
    public static TaskScheduler getInstance() {
        // The class lock makes creation happen once, even with concurrent first callers.
        synchronized (TaskScheduler.class) {
            if (instance == null) {
                instance = new TaskScheduler();
            }
            return instance;
        }
    }

    /**
     * 添加需要执行的线程任务
     * @param task
     */
    public void addTask(PoolTask task) {
        if (task != null) {
            synchronized (pools) {
                // Lookup and creation happen under the same lock, so two tasks with a new key
                // cannot build two pools.
                BoundedThreadPool pool = pools.get(task.getThreadPoolKey());
                if (pool == null) {
                    pool = task.buildThreadPool();
                    pools.put(task.getThreadPoolKey(), pool);
                }
                // Runs while still holding the lock: if the pool is saturated, the task runs here
                // on the caller thread and other addTask calls wait until it finishes.
                pool.execute(task);
            }
        }
    }

    /**
     * 从线程池队列中移除尚未执行的线程任务
     * @param task
     * @return
     */
    public boolean removeTask(PoolTask task) {
        // Only looks up the task's own key; no pool is created here.
        ThreadPoolExecutor pool = (BoundedThreadPool) pools.get(task.getThreadPoolKey());
        if (pool != null) {
            // remove succeeds only for a task still waiting in the queue; a started task, or one
            // run by the caller, returns false.
            return pool.remove(task);
        } else {
            return false;
        }
    }

    /**
     * 停止所有线程池中的任务
     */
    public void stopAllTask() {
        if (null != pools) {
            Iterator<BoundedThreadPool> iterator = pools.values().iterator();
            while (iterator.hasNext()) {
                BoundedThreadPool pool = iterator.next();
                if (null != pool) {
                    // shutdownNow interrupts running tasks and drops queued ones; clearing the map
                    // below means later tasks get a new pool instead of a shut-down one.
                    pool.shutdownNow();
                }
            }
            pools.clear();
        }
    }
}
