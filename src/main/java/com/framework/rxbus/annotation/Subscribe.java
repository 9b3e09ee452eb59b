package com.framework.rxbus.annotation;

import com.framework.rxbus.thread.EventThread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public one-argument method that receives the events posted under its tags (the default
 * tag when none is given), on the given thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /**
     * The thread whose scheduler invokes the method, through observeOn in Subscriber.handle.
     */
    EventThread thread() default EventThread.MAIN_THREAD;

    /**
     * A post reaches the method only under one of these tags.
     */
    Tag[] tags() default {};
}
