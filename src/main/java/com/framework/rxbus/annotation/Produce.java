package com.framework.rxbus.annotation;

import com.framework.rxbus.thread.EventThread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method whose result is handed to each subscriber of its type and tags
 * when that subscriber registers, called on the given thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Produce {

    /**
     * The thread whose scheduler invokes the method, in Producer.produce.
     */
    EventThread thread() default EventThread.MAIN_THREAD;

    /**
     * The tags under which the value is offered to subscribers.
     */
    Tag[] tags() default {};
}
