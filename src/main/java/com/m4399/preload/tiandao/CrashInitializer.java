/*
 * Starts crash reporting for the running process. The process name is read from /proc, and crash
 * uploads are allowed only when that name equals the package name or cannot be read. It then
 * initializes the reporter and sets the user id to the UDID from config. BaseApplication's
 * instance must already be set, because every step reads it.
 */
package com.m4399.preload.tiandao;

import android.text.TextUtils;

import common.log.Logger2;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.m4399.framework.BaseApplication;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class CrashInitializer {

    public static final void init() {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(BaseApplication.getApplication());
        String packageName = BaseApplication.getApplication().getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        // e.g. a process named exactly like the package uploads, one named with a ":suffix" after
        // the package does not, and an unreadable name (null) also uploads.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(BaseApplication.getApplication(), "YOUR_BUGLY_APP_ID", false, strategy);
        CrashReport.setUserId(ConfigHelper.getValue(SysConfigKey.APP_UDID));
        Logger2.tag("BuglyAgent").d("initBugly: process" + processName);
    }

    /**
     * 获取当前进程名
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // String.trim drops every character up to U+0020, which also strips the NUL
                // characters that follow the name in cmdline.
                processName = processName.trim();
            }
            return processName;
        } catch (java.lang.Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

}
