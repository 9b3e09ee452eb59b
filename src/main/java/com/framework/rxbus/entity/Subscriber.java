/*
 * Wraps one reflected method and its target; handle moves the call onto the scheduler for the
 * method's EventThread through RxJava, and invoke performs the reflective call there.
 */
package com.framework.rxbus.entity;

import com.framework.rxbus.thread.EventThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import common.log.Logger2;
import rx.Observable;
import rx.functions.Action1;

/**
 * A {@code @Subscribe} method bound to its object. Two subscribers are equal when they call the
 * same method on the same object.
 */
public class Subscriber {

    private final Object target;
    private final Method method;
    private final EventThread thread;

    public Subscriber(Object target, Method method, EventThread thread) {
        this.target = target;
        this.method = method;
        this.thread = thread;
        // Lets invoke reach the method whatever its access modifier.
        method.setAccessible(true);
    }

    /** Calls the method with the event on the subscriber's thread. */
    public void handle(Object event) {
        // observeOn delivers the event on the chosen scheduler; the error action logs failures
        // that reach the Observable chain, not those invoke already catches.
        Observable.just(event)
                .observeOn(EventThread.getScheduler(thread))
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object e) {
                        invoke(e);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        Logger2.e(t, "rxbus: event not handled by %s", method);
                    }
                });
    }

    private void invoke(Object event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped from InvocationTargetException so the log
            // shows the real cause.
            Logger2.e(e.getCause(), "rxbus: %s threw", method);
        } catch (IllegalAccessException e) {
            Logger2.e(e, "rxbus: %s not accessible", method);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Subscriber)) {
            return false;
        }
        Subscriber other = (Subscriber) o;
        // Compares targets by identity, not equals, so two separate but equal objects each keep
        // their own subscription; hashCode uses identityHashCode to match.
        return target == other.target && method.equals(other.method);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(target) + method.hashCode();
    }

    @Override
    public String toString() {
        return "[Subscriber " + method + "]";
    }
}
