/*
 * Supplies a config value by returning DeviceUtils.getUniqueID on each call.
 */
package com.framework.config;

import com.framework.utils.DeviceUtils;

/**
 * 手机UniqueID提供者()
 */
final class UniqueIdProvider implements SysConfigKey.ValueProvider
{
    @Override
    public Object get()
    {
        return DeviceUtils.getUniqueID();
    }
}
