/*
 * Gives the bus a pluggable way to find a listener's producer and subscriber methods; ANNOTATED,
 * the one strategy provided, hands both lookups to the cached reflective scan in
 * AnnotationScanner.
 */
package com.framework.rxbus.finder;

import com.framework.rxbus.entity.EventKey;
import com.framework.rxbus.entity.Producer;
import com.framework.rxbus.entity.Subscriber;

import java.util.Map;
import java.util.Set;

/**
 * 核查事件订阅者方法或生产者方法所处理的事件类型，注意: 方法必须带有@Subscribe或者@Produce
 */
public interface Finder {
    Map<EventKey, Producer> findAllProducers(Object listener);

    Map<EventKey, Set<Subscriber>> findAllSubscribers(Object listener);

    /**
     * Annotated class mode.
     */
    Finder ANNOTATED = new Finder() {
        // Each call returns a new map bound to the given listener, though the reflection behind it
        // runs once per class.
        @Override
        public Map<EventKey, Producer> findAllProducers(Object listener) {
            return AnnotationScanner.collectProducers(listener);
        }

        @Override
        public Map<EventKey, Set<Subscriber>> findAllSubscribers(Object listener) {
            return AnnotationScanner.collectSubscribers(listener);
        }
    };
}
