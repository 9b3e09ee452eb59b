/*
 * Lists the value types that ConfigManager can store and read back.
 */
package com.framework.config;

/**
 * 类功能描述 配置类型
 */

public enum ConfigValueType {
    Boolean,
    Integer,
    String,
    Long,
    Float,
    Array,
}
