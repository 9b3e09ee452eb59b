/*
 * Fallback startup settings that the registry holds until another config is registered. Every flag
 * is false, release mode and version code are 0, and channel, default environment, push key
 * description and version name are empty strings. These values are constants and are not read from
 * the installed package, so real values require registering another IStartupConfig.
 */
package com.framework.swapper.interfaces.defaults;

import com.framework.swapper.interfaces.IStartupConfig;

public class DefaultStartupConfig implements IStartupConfig {


    @Override
    public boolean isDingzhiChannel() {
        return false;
    }

    @Override
    public int getReleaseMode() {
        return 0;
    }

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public String getDefaultEnv() {
        return "";
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isVerifyChannel() {
        return false;
    }

    @Override
    public boolean isLeakCanary() {
        return false;
    }

    @Override
    public String getPushKeysDescription() {
        return "";
    }

    @Override
    public int getVersionCode() {
        // Fixed at 0 here; AppUtils.getPackageInfo gives the installed package's real version if
        // needed.
        return 0;
    }

    @Override
    public String getVersionName() {
        return "";
    }

    @Override
    public boolean isWriteLog() {
        return false;
    }

    @Override
    public boolean isOpenUmeng() {
        return false;
    }

    @Override
    public boolean isShowLaunchGuide() {
        return false;
    }
}
