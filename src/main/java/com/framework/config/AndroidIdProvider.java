/*
 * Supplies a config value by returning DeviceUtils.getAndroidId on each call.
 */
package com.framework.config;

import com.framework.utils.DeviceUtils;

/** 手机ANDROID_ID提供者() */
final class AndroidIdProvider implements SysConfigKey.ValueProvider
{
    @Override
    public Object get()
    {
        return DeviceUtils.getAndroidId();
    }
}
