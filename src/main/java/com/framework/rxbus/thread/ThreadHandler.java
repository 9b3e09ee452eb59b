/*
 * Supplies one shared default thread pool and one main-looper Handler, each created on the first
 * request and returned on every later call.
 */
package com.framework.rxbus.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 默认的线程处理类，提供一个线程池和一个主线程Handler
 */
public interface ThreadHandler {

    Executor getExecutor();

    Handler getHandler();

    ThreadHandler DEFAULT = new ThreadHandler() {
        private Executor executor;
        private Handler handler;

        @Override
        public Executor getExecutor() {
            if (null == executor) {
                // A cached pool creates threads as needed and reuses idle ones.
                executor = Executors.newCachedThreadPool();
            }
            return executor;
        }

        @Override
        public Handler getHandler() {
            if (null == handler) {
                handler = new Handler(Looper.getMainLooper());
            }
            return handler;
        }
    };
}
