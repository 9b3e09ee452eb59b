package com.framework.helpers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.framework.utils.AppContext;

import java.io.File;

/**
 * Installed apps and APK files, through the package manager.
 */
public class AppHelper {

    /** The installed package, or null when it is not installed. */
    public static PackageInfo getInstalledApp(String packageName) {
        // Empty and null names return null without asking the package manager.
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        try {
            return AppContext.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean checkInstalled(String packageName) {
        return getInstalledApp(packageName) != null;
    }

    /** The APK an installed package was installed from, or null. */
    public static File getInstalledAppFile(String packageName) {
        PackageInfo info = getInstalledApp(packageName);
        return info == null ? null : getInstalledAppFile(info.applicationInfo);
    }

    public static File getInstalledAppFile(ApplicationInfo info) {
        // Null when the info or its sourceDir is missing.
        return info == null || info.sourceDir == null ? null : new File(info.sourceDir);
    }

    /** Version code of an APK file, or 0 when it can't be read. */
    public static int getVersionCodeByApkPath(String apkPath) {
        PackageInfo info = getArchiveInfo(apkPath);
        return info == null ? 0 : info.versionCode;
    }

    /** Version name of an APK file, or "" when it can't be read. */
    public static String getVersionNameByApkPath(String apkPath) {
        PackageInfo info = getArchiveInfo(apkPath);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getArchiveInfo(String apkPath) {
        // A missing file gives null before the package manager is asked; an unparsable archive
        // also gives null.
        if (apkPath == null || !new File(apkPath).exists()) {
            return null;
        }
        return AppContext.getApplication().getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }
}
