/*
 * Supplies fixed startup settings: every boolean flag returns false, and channel, release mode,
 * environment and push description are constants. Only the version code and name are read, from
 * the package info that PackageUtils returns.
 */
package com.m4399.preload.tiandao.config;

import android.content.pm.PackageInfo;

import com.framework.swapper.interfaces.IStartupConfig;
import com.m4399.preload.tiandao.utils.PackageUtils;

public final class DefaultStartupConfig implements IStartupConfig {

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getChannel() {
        return "4399";
    }

    @Override
    public int getReleaseMode() {
        return 1;
    }

    @Override
    public boolean isWriteLog() {
        return false;
    }

    @Override
    public boolean isVerifyChannel() {
        return false;
    }

    @Override
    public boolean isShowLaunchGuide() {
        return false;
    }

    @Override
    public boolean isOpenUmeng() {
        return false;
    }

    @Override
    public boolean isDingzhiChannel() {
        return false;
    }

    @Override
    public String getDefaultEnv() {
        return "online";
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
        PackageInfo info = PackageUtils.INSTANCE.getPackageInfo();
        // Falls back to 0 when package info is unavailable.
        return info == null ? 0 : info.versionCode;
    }

    @Override
    public String getVersionName() {
        PackageInfo info = PackageUtils.INSTANCE.getPackageInfo();
        // Returns an empty string both when package info is missing and when versionName is null,
        // so callers never get null.
        return info == null ? "" : info.versionName == null ? "" : info.versionName;
    }
}
