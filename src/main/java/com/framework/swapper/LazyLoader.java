package com.framework.swapper;

/**
 * Builds a registered service on its first lookup.
 */
public interface LazyLoader<T> {

    T init();
}
