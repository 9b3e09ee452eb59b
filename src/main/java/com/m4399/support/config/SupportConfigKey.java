/*
 * Enumerates the support module's configuration entries, each holding a preference key string, a
 * value type and a default, which the three ISysConfigKey getters return unchanged.
 */
package com.m4399.support.config;

import com.framework.config.ConfigValueType;
import com.framework.config.ISysConfigKey;

/**
 * 配置项
 */
public enum SupportConfigKey implements ISysConfigKey {

    /**
     * Boolean entry that defaults to false; the default is kept as a boxed Boolean typed as
     * Object.
     */
    IS_SHOW_NEW_STYLE_TOAST("pref.is.show.new.style.toast", ConfigValueType.Boolean, false);

    private String key;
    private ConfigValueType valueType;
    private Object defaultValue;

    private SupportConfigKey(String key, ConfigValueType valueType, Object defaultValue) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ConfigValueType getValueType() {
        return valueType;
    }

}
