/*
 * Maps each EventKey to at most one Producer and a set of Subscribers, filled from the annotated
 * methods the finder reports for a registered object. register hands a producer's value to
 * subscribers already present on the other side, both when the producer arrives and when a
 * subscriber does, so registration order does not decide who receives it. post looks up
 * subscribers by tag and the event's exact class, and unregister removes only the given object's
 * handlers.
 */
package com.framework.rxbus;

import com.framework.rxbus.entity.EventKey;
import com.framework.rxbus.entity.Producer;
import com.framework.rxbus.entity.Subscriber;
import com.framework.rxbus.finder.Finder;
import com.framework.rxbus.thread.ThreadEnforcer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import common.log.Logger2;
import rx.functions.Action1;

/**
 * Delivers posted events to the {@code @Subscribe} methods of registered objects whose tag and
 * parameter type match, each on its own thread. A {@code @Produce} method hands its value to every
 * subscriber of its tag and type as the subscriber registers.
 */
public class EventBus {

    /**
     * Same text as Tag's default value, so post(event) meets handlers whose key carries that
     * default.
     */
    private static final String DEFAULT_TAG = "rxbus_default_tag";

    private final ConcurrentMap<EventKey, Set<Subscriber>> subscribersByKey = new ConcurrentHashMap<>();
    private final ConcurrentMap<EventKey, Producer> producersByKey = new ConcurrentHashMap<>();
    private final ThreadEnforcer enforcer;
    private final Finder finder = Finder.ANNOTATED;

    public EventBus(ThreadEnforcer enforcer) {
        this.enforcer = enforcer;
    }

    public void register(Object object) {
        enforcer.enforce(this);
        for (Map.Entry<EventKey, Producer> entry : finder.findAllProducers(object).entrySet()) {
            // A second producer for the same tag and type, from any object, is rejected.
            Producer previous = producersByKey.putIfAbsent(entry.getKey(), entry.getValue());
            if (previous != null) {
                throw new IllegalArgumentException("Producer for " + entry.getKey() + " found on " + object
                        + ", but " + previous + " is already registered.");
            }
            Set<Subscriber> subscribers = subscribersByKey.get(entry.getKey());
            if (subscribers != null) {
                for (Subscriber subscriber : subscribers) {
                    dispatchProduction(entry.getValue(), subscriber);
                }
            }
        }
        for (Map.Entry<EventKey, Set<Subscriber>> entry : finder.findAllSubscribers(object).entrySet()) {
            Set<Subscriber> subscribers = subscribersByKey.get(entry.getKey());
            if (subscribers == null) {
                // Two threads creating a set for one key at once both end up using the one
                // putIfAbsent kept.
                subscribersByKey.putIfAbsent(entry.getKey(), new CopyOnWriteArraySet<Subscriber>());
                subscribers = subscribersByKey.get(entry.getKey());
            }
            // The set ignores a Subscriber equal to one already present, so registering an object
            // twice does not double its deliveries.
            subscribers.addAll(entry.getValue());
            Producer producer = producersByKey.get(entry.getKey());
            if (producer != null) {
                // Only this object's subscribers get the value here; earlier ones got it already.
                for (Subscriber subscriber : entry.getValue()) {
                    dispatchProduction(producer, subscriber);
                }
            }
        }
    }

    public void unregister(Object object) {
        enforcer.enforce(this);
        for (Map.Entry<EventKey, Producer> entry : finder.findAllProducers(object).entrySet()) {
            // The two-argument remove drops the entry only if the stored producer equals this
            // object's, so another object's producer for the key stays.
            producersByKey.remove(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<EventKey, Set<Subscriber>> entry : finder.findAllSubscribers(object).entrySet()) {
            Set<Subscriber> subscribers = subscribersByKey.get(entry.getKey());
            if (subscribers != null) {
                subscribers.removeAll(entry.getValue());
            }
        }
    }

    /** Posts the event under the default tag. */
    public void post(Object event) {
        post(DEFAULT_TAG, event);
    }

    public void post(String tag, Object event) {
        enforcer.enforce(this);
        // Keys compare classes exactly, so an event of a subclass does not reach subscribers of
        // its parent type; a null event fails here on getClass.
        Set<Subscriber> subscribers = subscribersByKey.get(new EventKey(tag, event.getClass()));
        if (subscribers == null) {
            return;
        }
        for (Subscriber subscriber : subscribers) {
            subscriber.handle(event);
        }
    }

    private void dispatchProduction(Producer producer, final Subscriber subscriber) {
        producer.produce().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                // A producer returning null delivers nothing.
                if (event != null) {
                    subscriber.handle(event);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                Logger2.e(t, "rxbus: %s failed", producer);
            }
        });
    }
}
