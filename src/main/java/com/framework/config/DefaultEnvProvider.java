/*
 * Supplies a config value: the default environment from the startup config held by
 * SwapperManager's instance.
 */
package com.framework.config;

import com.framework.swapper.SwapperManager;

/** 程序默认的环境信息提供者() */
final class DefaultEnvProvider implements SysConfigKey.ValueProvider
{
    @Override
    public Object get()
    {
        return SwapperManager.getInstance().getStartupConfig().getDefaultEnv();
    }
}
