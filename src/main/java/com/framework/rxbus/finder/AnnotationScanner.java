/*
 * Finds, by reflection, the methods of a listener class marked @Subscribe or @Produce, checks
 * their signatures, and keys each one by tag and event type. The scan runs once per class:
 * scanMethods fills both static caches together, so a scan started for producers also stores that
 * class's subscribers, and the reverse. collectSubscribers and collectProducers read the cache,
 * scanning on a miss, then bind the cached methods to the given listener object as fresh
 * Subscriber or Producer entries. An invalid annotated method stops the scan with
 * IllegalArgumentException, and nothing is cached for that class.
 */
package com.framework.rxbus.finder;

import com.framework.rxbus.annotation.Produce;
import com.framework.rxbus.annotation.Subscribe;
import com.framework.rxbus.annotation.Tag;
import com.framework.rxbus.entity.EventKey;
import com.framework.rxbus.entity.Producer;
import com.framework.rxbus.entity.Subscriber;
import com.framework.rxbus.thread.EventThread;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class AnnotationScanner {

    /**
     * Producer methods per class, keyed by tag and event type; at most one method per key, and
     * shared by every instance of the class.
     */
    private static final ConcurrentMap<Class<?>, Map<EventKey, HandlerMethod>> producersCache = new ConcurrentHashMap<Class<?>, Map<EventKey, HandlerMethod>>();
    /**
     * Subscriber methods per class; one key can map to several methods, since many methods may
     * handle the same tag and type.
     */
    private static final ConcurrentMap<Class<?>, Map<EventKey, Set<HandlerMethod>>> subscribersCache = new ConcurrentHashMap<Class<?>, Map<EventKey, Set<HandlerMethod>>>();

    /**
     * Called on a producer cache miss; the subscriber map built here is not lost, because
     * scanMethods caches it too, so a later collectSubscribers for the same class finds it.
     */
    private static void scanProducers(Class<?> listenerClass, Map<EventKey, HandlerMethod> methodsInProducers) {
        //订阅方法同样会被扫描并缓存
        Map<EventKey, Set<HandlerMethod>> handlerMethods = new HashMap<EventKey, Set<HandlerMethod>>();
        scanMethods(listenerClass, methodsInProducers, handlerMethods);
    }

    private static void scanSubscribers(Class<?> listenerClass, Map<EventKey, Set<HandlerMethod>> handlerMethods) {
        // This producer map is likewise cached by scanMethods, and a duplicate producer key still
        // throws during a subscriber scan.
        Map<EventKey, HandlerMethod> methodsInProducers = new HashMap<EventKey, HandlerMethod>();
        scanMethods(listenerClass, methodsInProducers, handlerMethods);
    }

    private static void scanMethods(Class<?> listenerClass, Map<EventKey, HandlerMethod> methodsInProducers, Map<EventKey, Set<HandlerMethod>> handlerMethods) {
        // getDeclaredMethods returns methods of any access declared on this class only, none
        // inherited, so handlers in a superclass are not found; non-public ones are rejected below
        // rather than skipped.
        Method[] publicMethods = listenerClass.getDeclaredMethods();
        for (Method method : publicMethods) {
            // Bridge methods are synthetic duplicates of a generic override; skipping them keeps
            // the real method from being registered twice.
            if (method.isBridge()) {
                continue;
            }
            //方法是否标有@Subscribe注解
            if (method.isAnnotationPresent(Subscribe.class)) {
                // A subscriber takes exactly one parameter, whose type is the event type; when a
                // method carries both annotations, only this @Subscribe branch runs.
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but requires "
                            + parameterTypes.length + " arguments.  Methods must require a single argument.");
                }
                Class<?> eventType = parameterTypes[0];
                // The event type becomes part of the key, so it must be a class, not an interface.
                if (eventType.isInterface()) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation on " + eventType
                            + " which is an interface.  Subscription must be on a concrete class type.");
                }
                if ((method.getModifiers() & Modifier.PUBLIC) == 0) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation on " + eventType
                            + " but is not 'public'.");
                }

                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                EventThread thread = subscribe.thread();
                Tag[] tags = subscribe.tags();
                // A null tags array is treated like an empty one.
                int tagLength = tags == null ? 0 : tags.length;
                //没有标签时使用默认标签
                do {
                    // The do-while runs at least once: with no tags it registers under the default
                    // tag only; otherwise it walks tags from last to first, one key each. For tags
                    // {a, b}: tagLength 2 gives key b, 1 gives key a, then 0 ends the loop.
                    String tagValue;
                    if (tagLength > 0) {
                        tagValue = tags[tagLength - 1].value();
                    } else {
                        tagValue = "rxbus_default_tag";
                    }
                    EventKey eventKey = new EventKey(tagValue, eventType);
                    // The set is created for the first handler of a key; later methods with the
                    // same tag and type join it.
                    Set<HandlerMethod> handlers = handlerMethods.get(eventKey);
                    if (handlers == null) {
                        handlers = new HashSet<HandlerMethod>();
                        handlerMethods.put(eventKey, handlers);
                    }

                    //把同一个事件类型下的订阅方法加入到Set集合中
                    handlers.add(new HandlerMethod(thread, method));
                    tagLength--;
                } while (tagLength > 0);

            } else if (method.isAnnotationPresent(Produce.class)) {
                // A producer takes no parameters; its return type is the event type it supplies.
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 0) {
                    throw new IllegalArgumentException("Method " + method + "has @Produce annotation but requires "
                            + parameterTypes.length + " arguments.  Methods must require zero arguments.");
                }
                if (method.getReturnType() == Void.class) {
                    throw new IllegalArgumentException(
                            "Method " + method + " has a return type of void.  Must declare a non-void type.");
                }

                Class<?> eventType = method.getReturnType();
                if (eventType.isInterface()) {
                    throw new IllegalArgumentException(
                            "Method " + method + " has @Produce annotation on " + eventType
                                    + " which is an interface.  Producers must return a concrete class type.");
                }
                // void.class equals Void.TYPE, so a method returning void, having no event to
                // produce, is refused here.
                if (eventType.equals(Void.TYPE)) {
                    throw new IllegalArgumentException("Method " + method + " has @Produce annotation but has no return type.");
                }

                if ((method.getModifiers() & Modifier.PUBLIC) == 0) {
                    throw new IllegalArgumentException("Method " + method + " has @Produce annotation on " + eventType
                            + " but is not 'public'.");
                }

                Produce produce = method.getAnnotation(Produce.class);
                EventThread thread = produce.thread();
                Tag[] tags = produce.tags();
                int tagLength = tags == null ? 0 : tags.length;
                //没有标签时使用默认标签
                do {
                    String tagValue;
                    if (tagLength > 0) {
                        tagValue = tags[tagLength - 1].value();
                    } else {
                        tagValue = "rxbus_default_tag";
                    }

                    EventKey eventKey = new EventKey(tagValue, eventType);

                    // Only one producer may exist per tag and type in a class; a second method, or
                    // the same tag listed twice on one method, throws here.
                    if (methodsInProducers.containsKey(eventKey)) {
                        throw new IllegalArgumentException("Producer for type " + eventKey + " has already been registered.");
                    }
                    methodsInProducers.put(eventKey, new HandlerMethod(thread, method));
                    tagLength--;

                } while (tagLength > 0);
            }
        }
        // Both maps are stored together, each replacing any earlier entry for the class; this runs
        // only after every method passed its checks.
        producersCache.put(listenerClass, methodsInProducers);
        subscribersCache.put(listenerClass, handlerMethods);
    }

    /**
     * Builds an {@link Subscriber} map with subscriber of give object.
     */
    static Map<EventKey, Set<Subscriber>> collectSubscribers(Object listener) {
        // The runtime class is the cache key, so a subclass instance is scanned separately and
        // only its own declared methods are found.
        Class<?> listenerClass = listener.getClass();
        Map<EventKey, Set<Subscriber>> subscribers = new HashMap<EventKey, Set<Subscriber>>();

        Map<EventKey, Set<HandlerMethod>> handlerMethods = subscribersCache.get(listenerClass);
        // On a miss the scan fills this same map and caches it, so the loop below uses the fresh
        // result.
        if (null == handlerMethods) {
            handlerMethods = new HashMap<EventKey, Set<HandlerMethod>>();
            scanSubscribers(listenerClass, handlerMethods);
        }

        if (!handlerMethods.isEmpty()) {
            /*当订阅者在同一个类型事件下有n个订阅方法时*/
            //(唯一的key,n个订阅方法(Set的key相同))
            for (Map.Entry<EventKey, Set<HandlerMethod>> entry : handlerMethods.entrySet()) {
                // Each call builds new Subscriber objects binding this listener instance to the
                // cached methods; the cached HandlerMethod sets themselves are never handed out.
                Set<Subscriber> eventMethodsInClass = new HashSet<Subscriber>();
                for (HandlerMethod handlerMethod : entry.getValue()) {
                    eventMethodsInClass.add(new Subscriber(listener, handlerMethod.method, handlerMethod.thread));
                }

                //(唯一的key,n个被Subscriber 包装过的订阅方法Method(Map的 key相同))
                subscribers.put(entry.getKey(), eventMethodsInClass);
            }
        }
        // Empty when the class has no subscriber methods; never null.
        return subscribers;
    }

    /**
     * Builds an {@link Producer} map with producers in given object.
     */
    static Map<EventKey, Producer> collectProducers(Object listener) {
        Class<?> listenerClass = listener.getClass();
        Map<EventKey, Producer> producers = new HashMap<EventKey, Producer>();

        Map<EventKey, HandlerMethod> methodsInProducers = producersCache.get(listenerClass);
        if (null == methodsInProducers) {
            methodsInProducers = new HashMap<EventKey, HandlerMethod>();
            scanProducers(listenerClass, methodsInProducers);
        }

        if (!methodsInProducers.isEmpty()) {
            for (Map.Entry<EventKey, HandlerMethod> entry : methodsInProducers.entrySet()) {
                // Binds the cached method to this listener instance, with the thread named in its
                // @Produce annotation.
                Producer producer = new Producer(listener, entry.getValue().method, entry.getValue().thread);
                producers.put(entry.getKey(), producer);
            }
        }

        return producers;
    }

    /**
     * Holds an annotated method with the thread its annotation names, before it is bound to any
     * listener instance.
     */
    private static class HandlerMethod {
        private EventThread thread;
        private Method method;

        private HandlerMethod(EventThread thread, Method method) {
            this.thread = thread;
            this.method = method;
        }
    }
}
