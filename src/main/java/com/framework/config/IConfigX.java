package com.framework.config;

/**
 * A config key kept in its own SharedPreferences file instead of the default one.
 */
public interface IConfigX extends ISysConfigKey {

    /**
     * Name of the SharedPreferences file this key is stored in.
     */
    String getFileName();
}
