/*
 * Supplies a config value by returning DeviceUtils.getWifiMacAddress on each call.
 */
package com.framework.config;

import com.framework.utils.DeviceUtils;

/**
 * 手机Mac地址提供者
 */
final class WifiMacProvider implements SysConfigKey.ValueProvider {
    @Override
    public Object get() {
        return DeviceUtils.getWifiMacAddress();
    }
}
