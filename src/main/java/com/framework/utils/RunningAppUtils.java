/*
 * Reports which app package was used most recently and manages the usage-access grant that this
 * lookup needs. getRunningPackageName queries UsageStatsManager over a short recent window and
 * picks the latest entry. isHavaPermission checks the grant through AppOpsManager, and gotoSetting
 * opens the system usage-access screen only when that check fails.
 */
package com.framework.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RunningAppUtils {


    /**
     * 获取最近使用的应用包名，版本在5.0或以上，需有“有权查看使用情况的应用”的权限
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public  static String getRunningPackageName(Context context){

        // Orders by last-used time, newest first, so index 0 is the latest app; e.g. times 500 and
        // 900 sort as 900, 500.
        class UsageStatsComparator implements Comparator<UsageStats>{

            @Override
            public int compare(UsageStats lhs, UsageStats rhs) {
                return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed())
                        ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
            }
        }

        UsageStatsComparator comparator = new UsageStatsComparator();

        long ts = System.currentTimeMillis();
        // Looked up by the literal service name rather than a constant.
        UsageStatsManager usageStatsManager = (UsageStatsManager) context
                .getSystemService("usagestats");
        List<UsageStats> usageStatsList = usageStatsManager
                .queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 20*1000, ts);
        // Empty string, not null, when the query yields nothing in the window.
        if (usageStatsList == null || usageStatsList.size() == 0)
            return "";
        Collections.sort(usageStatsList, comparator);
        String className =  usageStatsList.get(0).getPackageName();

        return className;
    }


    public static void gotoSetting(Context context) {
        // Opens settings only when access is missing; NEW_TASK is set because the context may not
        // be an Activity.
        if (!isHavaPermission(context)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @TargetApi(21)
    public static boolean isHavaPermission(Context context) {
        // Below API 21 the check is skipped and access is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context
                        .getSystemService(Context.APP_OPS_SERVICE);
                // Checks this app's own uid and package; only MODE_ALLOWED counts as granted, so
                // any other mode gives false.
                int mode = appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            } catch (RuntimeException x){
                return false;
            }
        }
        return true;
    }

}
