package com.framework.config;

/**
 * Gets the value ConfigManager resolved for a key and returns the value handed to the caller.
 */
public interface IOnGetValueListener {

    /**
     * May return value unchanged; the result, not value, goes to the caller.
     */
    Object onGetValue(Object value);
}
