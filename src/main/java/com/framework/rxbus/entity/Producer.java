package com.framework.rxbus.entity;

import com.framework.rxbus.thread.EventThread;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * A {@code @Produce} method bound to its object. Two producers are equal when they call the same
 * method on the same object.
 */
public class Producer {

    private final Object target;
    private final Method method;
    private final EventThread thread;

    public Producer(Object target, Method method, EventThread thread) {
        this.target = target;
        this.method = method;
        this.thread = thread;
        // Turns off access checks, so methods of non-public classes can be invoked too.
        method.setAccessible(true);
    }

    /** Calls the method on the producer's thread and emits its result. */
    public Observable<Object> produce() {
        // fromCallable defers the call: the method runs only when the Observable is subscribed,
        // once per subscription, on the producer's thread.
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return method.invoke(target);
            }
        }).subscribeOn(EventThread.getScheduler(thread));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Producer)) {
            return false;
        }
        Producer other = (Producer) o;
        // The target is compared by identity, matching identityHashCode below, so unregister
        // removes only the producer of that very object.
        return target == other.target && method.equals(other.method);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(target) + method.hashCode();
    }

    @Override
    public String toString() {
        return "[Producer " + method + "]";
    }
}
