/*
 * Static entry point for reading and writing config. The static initializer registers a fetcher
 * under "config" with ServiceLocator that yields the ConfigManager singleton. Every method looks
 * that service up with the application context, casts it to ConfigAdapter and forwards its
 * arguments unchanged. Registration happens when the class is initialised, which always precedes
 * the first of these calls.
 */
package com.framework.config;

import android.content.Context;

import app.service.ServiceLocator;
import com.framework.service.fetcher.ServiceFetcher;
import com.framework.utils.AppContext;

/**
 * 配置读写入口()
 */
public class ConfigHelper {
    static {
        ServiceLocator.register(
                "config",
                new ServiceFetcher<ConfigAdapter>() {
                    @Override
                    public ConfigAdapter getService(Context context) {
                        // getInstance reuses one manager, so every lookup reaches the same
                        // preference cache and files.
                        return ConfigManager.getInstance(context);
                    }
                });
    }

    /** {@link ConfigAdapter#getValue(ISysConfigKey)} */
    public static <T> T getValue(ISysConfigKey key) {
        // T is inferred at the call site, e.g. boolean for a flag key, so a null result assigned
        // to a primitive would throw on unboxing.
        return ((ConfigAdapter) ServiceLocator.get(AppContext.getApplication(), "config")).getValue(key);
    }

    /** {@link ConfigAdapter#setValue(ISysConfigKey, Object)} */
    public static void setValue(ISysConfigKey key, Object value) {

        ((ConfigAdapter) ServiceLocator.get(AppContext.getApplication(), "config"))
                .setValue(key, value);
    }

    /** {@link ConfigAdapter#setValueImmediate(ISysConfigKey, Object)} */
    public static void setValueImmediate(ISysConfigKey key, Object value) {

        ((ConfigAdapter) ServiceLocator.get(AppContext.getApplication(), "config"))
                .setValueImmediate(key, value);
    }

    /** {@link ConfigAdapter#getValue(ConfigValueType, String, Object)} */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(ConfigValueType type, String key, Object defaultValue) {

        // The unchecked cast returns whatever type was stored; a mismatch with T shows up as
        // ClassCastException in the caller.
        return (T)
                ((ConfigAdapter) ServiceLocator.get(AppContext.getApplication(), "config"))
                        .getValue(type, key, defaultValue);
    }

    /** {@link ConfigAdapter#setValue(ConfigValueType, String, Object)} */
    @Deprecated
    public static void setValue(ConfigValueType type, String key, Object value) {

        ((ConfigAdapter) ServiceLocator.get(AppContext.getApplication(), "config"))
                .setValue(type, key, value);
    }
}
