/*
 * Supplies a config value by returning DeviceUtils.getImei on each call.
 */
package com.framework.config;

import com.framework.utils.DeviceUtils;

/**
 * 手机IMEI提供者()
 */
final class ImeiProvider implements SysConfigKey.ValueProvider {
    @Override
    public Object get() {
        return DeviceUtils.getImei();
    }
}
