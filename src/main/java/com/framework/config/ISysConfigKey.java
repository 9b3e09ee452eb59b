package com.framework.config;

/**
 * A config entry: the key it is stored under, its value type and the value used while nothing is
 * stored.
 */
public interface ISysConfigKey {

    String getKey();

    ConfigValueType getValueType();

    /**
     * Returned while nothing is stored; must fit getValueType.
     */
    Object getDefaultValue();
}
