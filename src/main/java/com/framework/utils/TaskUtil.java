/*
 * Runs work on a shared cached thread pool and hands callbacks back on the main thread through one
 * main-looper Handler. The static methods submit a runnable now, submit it after a delay, or post
 * it to the main thread. An instance wraps the Runnable or Callable given to onAsync, and each
 * onMain call submits that target to the pool again and then posts its callback from the worker
 * thread.
 */
package com.framework.utils;

import android.os.Handler;
import android.os.Looper;

import common.log.Logger2;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public class TaskUtil {

    /**
     * Bound to the main looper; every callback and every delayed submission passes through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads on demand with no upper limit and reuses idle ones; threads
     * are named TaskThread-1, TaskThread-2 and so on.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "" + "TaskThread-" + this.counter.incrementAndGet());
        }
    });

    private Object target;

    public interface Task<T> {
        void run(T object);
    }

    public static void async(Runnable target) {
        executor.submit(target);
    }

    /**
     * The delay runs on the main thread's queue; after it, the runnable is submitted to the pool,
     * so it never runs on the main thread.
     */
    public static void async(final Runnable target, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                async(target);
            }
        }, delayMillis);
    }

    public static void main(Runnable r) {
        mainHandler.post(r);
    }

    public TaskUtil(Object target) {
        this.target = target;
    }

    /**
     * The type parameter is not used here; the result type is chosen later by the Task passed to
     * onMain.
     */
    public static <T> TaskUtil onAsync(Callable<?> target) {
        return new TaskUtil(target);
    }

    public static <T> TaskUtil onAsync(Runnable target) {
        return new TaskUtil(target);
    }

    public <T> void onMain(final Task<T> task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // For a Runnable the task gets null; for a Callable it gets the result cast
                // unchecked to T, so a wrong T fails only when the task uses the value.
                if (target instanceof Runnable) {
                    ((Runnable) target).run();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.run(null);
                        }
                    });
                } else if (target instanceof Callable) {
                    try {
                        final Object result = ((Callable<?>) target).call();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                task.run((T) result);
                            }
                        });

                    } catch (Exception e) {
                        // If the Callable throws, the error is logged and the task is never
                        // called.
                        Logger2.e(e);
                    }
                }
            }
        });
    }

    public void onMain(final Runnable callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Unlike the Task variant, the callback still runs when the Callable throws. A
                // Runnable that throws stops the callback, and its exception stays in the Future
                // that submit returned and that is discarded here.
                if (target instanceof Runnable) {
                    ((Runnable) target).run();

                } else if (target instanceof Callable) {
                    try {
                        ((Callable<?>) target).call();
                    } catch (Exception e) {
                        Logger2.e(e);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run();
                    }
                });

            }
        });
    }
}
