/*
 * Supplies a config value by returning DeviceUtils.getDeviceName on each call.
 */
package com.framework.config;

import com.framework.utils.DeviceUtils;

/** 手机名称提供者() */
final class DeviceNameProvider implements SysConfigKey.ValueProvider
{
    @Override
    public Object get()
    {
        return DeviceUtils.getDeviceName();
    }
}
