package com.framework.config;

/**
 * 类功能描述 配置的适配器
 */

public interface ConfigAdapter
{

    /**
     * 获取配置值
     *
     * @param key 配置key
     * @return 配置值
     */
    <T> T getValue(ISysConfigKey key);

    /**
     * 存储配置值
     *
     * @param key   配置key
     * @param value 配置值
     */
    void setValue(ISysConfigKey key, Object value);

    /**
     * 存储配置值(同步提交)
     *
     * @param key   类型
     * @param value 类型值
     */
    void setValueImmediate(ISysConfigKey key, Object value);

    /**
     * 获取配置值
     *
     * @param type         配置类型
     * @param key          配置key
     * @param defaultValue 默认值
     * @return 配置值
     */
    <T> T getValue(ConfigValueType type, String key, T defaultValue);

    /**
     * 存储配置值
     *
     * @param key 配置key
     */
    @Deprecated
    void setValue(ConfigValueType type, String key, Object value);
}
