/*
 * Defines preload config keys, each with its stored key string, value type and default, which the
 * config framework reads through the ISysConfigKey getters. keyOf maps a stored key string back to
 * its constant.
 */
package com.m4399.preload.tiandao;

import com.framework.config.ConfigValueType;
import com.framework.config.ISysConfigKey;

public enum  PreloadConfigKey implements ISysConfigKey {


    DOWN_LOAD_MD5("down.load.md5", ConfigValueType.String, ""),
    DOWN_LOAD_URL_KEY("down.load.url.key", ConfigValueType.String, ""),
    /**
     * Both boolean keys default to false and the three string keys to an empty string.
     */
    IS_SUBSCRIBE_GAME("is.subscribed.game", ConfigValueType.Boolean,Boolean.FALSE),
    IS_SHOW_DOWNLOAD_DIALOG("is.show.dialog", ConfigValueType.Boolean,Boolean.FALSE),
    START_DOWN_LOAD_TIME("start_down_load_time", ConfigValueType.String,""),
    ;

    private String key;

    private Object defaultValue;
    private ConfigValueType valueType;

    PreloadConfigKey(String key, ConfigValueType valueType, Object defVal) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defVal;
    }

    /**
     * 通过key的值来获取枚举对象
     */
    public static PreloadConfigKey keyOf(String key) {
        for (PreloadConfigKey item : PreloadConfigKey.values()) {
            // Linear scan over all constants; an unknown key, or null, matches nothing and gives
            // null.
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public ConfigValueType getValueType() {
        return this.valueType;
    }
}
