/*
 * Lists the threads a handler may run on and maps each to an RxJava Scheduler; EXECUTOR and
 * HANDLER reuse the shared pool and main-looper Handler held by ThreadHandler.DEFAULT.
 */
package com.framework.rxbus.thread;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.schedulers.HandlerScheduler;
import rx.schedulers.Schedulers;

/**
 * 响应事件所在的线程分为以下8类
 */
public enum EventThread {
    /**
     * Android主线程(UI线程)
     */
    MAIN_THREAD,
    /**
     * 新建线程去响应事件
     */
    NEW_THREAD,

    /**
     * IO线程去响应事件
     */
    IO,

    /**
     * 计算线程去响应事件
     */
    COMPUTATION,

    /**
     * 当前发布者(生产者)的所在线程去响应事件
     */
    TRAMPOLINE,
    /**
     * 当前线程去响应事件
     */
    IMMEDIATE,
    /**
     * 默认的工作线程 去响应事件
     */
    EXECUTOR,
    /**
     * 默认的UI线程 去响应事件
     */
    HANDLER;

    /**
     * Returns the library scheduler for the constant; a null argument makes the enum switch throw
     * NullPointerException instead of reaching the default branch.
     */
    public static Scheduler getScheduler(EventThread eventThread) {
        Scheduler scheduler;
        switch (eventThread) {
            case MAIN_THREAD:
                scheduler = AndroidSchedulers.mainThread();
                break;
            case NEW_THREAD:
                scheduler = Schedulers.newThread();
                break;
            case IO:
                scheduler = Schedulers.io();
                break;
            case COMPUTATION:
                scheduler = Schedulers.computation();
                break;
            case TRAMPOLINE:
                scheduler = Schedulers.trampoline();
                break;
            case IMMEDIATE:
                scheduler = Schedulers.immediate();
                break;
            case EXECUTOR:
                // Wraps the same cached thread pool on every call, so all EXECUTOR work shares one
                // pool.
                scheduler = Schedulers.from(ThreadHandler.DEFAULT.getExecutor());
                break;
            case HANDLER:
                // Posts work to a Handler on the main looper, so it runs on the UI thread like
                // MAIN_THREAD but through ThreadHandler's own Handler.
                scheduler = HandlerScheduler.from(ThreadHandler.DEFAULT.getHandler());
                break;
            // Reached by no current constant; it falls back to the main thread.
            default:
                scheduler = AndroidSchedulers.mainThread();
                break;
        }
        return scheduler;
    }
}
