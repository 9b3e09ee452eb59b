/*
 * Groups app and process helpers that mostly work through the application held by AppContext. They
 * cover browser and QQ package discovery, cached package and application info, foreground package
 * and icon lookup, process name checks, exiting the process and posting work to the main thread.
 * Package info and application info are fetched once and kept in static fields for the life of the
 * process; mainHandler is created lazily on the first runOnUiThread call. Several lookups turn
 * failures into null, false or an empty string rather than throwing.
 */
package com.framework.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import common.log.Logger2;

import java.util.List;

public class AppUtils {
    /**
     * volatile so a handler created on one thread is seen by the others; two threads racing past
     * the null check may each create one, which only costs an extra Handler.
     */
    static volatile Handler mainHandler = null;

    /**
     * 获取浏览器应用的包名
     *
     * @return 以逗号分隔的包名
     */
    public static String getBrowserPackages() {
        // Asks which activities can view a plain http URL, which lists the installed browsers; the
        // URL serves only as a sample web link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.google.com"));
        PackageManager pm = AppContext.getApplication().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        StringBuilder sb = new StringBuilder();
        for (ResolveInfo info : apps) {
            sb.append(info.activityInfo.packageName);
            // Every browser package is followed by a comma, so two browsers give "a,b," and with
            // QQ installed "a,b,com.tencent.mobileqq". No browsers and no QQ give an empty string,
            // and QQ can appear twice if it also handles the intent.
            sb.append(",");
        }
        if (isQQInstalled(AppContext.getApplication())) {
            sb.append(QQ_PACKAGE_NAME);
        }
        return sb.toString();
    }

    /**
     * 缓存的应用信息
     */
    static ApplicationInfo applicationInfo;
    /**
     * Filled by the first successful lookup and never cleared; a failed lookup leaves it null, so
     * the next call tries again.
     */
    static PackageInfo packageInfo;

    protected static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

    /**
     * 获取当前应用的包信息
     */
    public static PackageInfo getPackageInfo() {
        if (packageInfo != null) {
            return packageInfo;
        }
        try {
            Application application = AppContext.getApplication();
            packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取当前应用程序的元信息
     */
    public static ApplicationInfo getApplicationMetaInfo() {

        if (applicationInfo != null) {
            return applicationInfo;
        }

        try {
            Application application = AppContext.getApplication();
            // GET_META_DATA is needed so the returned info carries the manifest meta-data bundle.
            applicationInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 是否安装QQ
     */
    public static boolean isQQInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the empty catch turns that into false.
            PackageInfo pi = pm.getPackageInfo(QQ_PACKAGE_NAME, 0);
            if (pi != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * 获取运行程序的包名
     */
    public static String getRunningPackageName() {
        String packageName = "";
        try {
            // From Lollipop on, getRunningTasks returns only the caller's own tasks, so the lookup
            // is delegated to RunningAppUtils.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                packageName = RunningAppUtils.getRunningPackageName(AppContext
                        .getApplication());

            } else {
                ActivityManager manager =
                        (ActivityManager) AppContext
                                .getApplication()
                                .getSystemService(Context.ACTIVITY_SERVICE);
                // Asks for at most one task, the top one, and takes the package of its top
                // activity.
                List<ActivityManager.RunningTaskInfo> tasks = manager
                        .getRunningTasks(1);

                if (null != tasks && tasks.size() > 0) {

                    packageName = tasks.get(0).topActivity.getPackageName();
                }
            }
        } catch (Throwable e) {
            // Any failure is logged, and the empty-string default is returned.
            Logger2.e(e, e.toString());
        }
        return packageName;

    }


    /**
     * 获取当前运行程序的icon图标
     */
    public static Drawable getRunningPackageIcon(String packageName) {
        try {
            PackageManager pm = AppContext.getApplication().getPackageManager();

            if (pm == null) {
                return null;
            }
            // An unknown package throws NameNotFoundException, which is logged and turned into
            // null like any other exception.
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Get icon drawable by package name
     *
     * @param pkgName The package name
     * @return icon drawable
     */
    public static Drawable getIconDrawableByPackageName(String pkgName) {
        Drawable drawable = null;
        try {
            PackageManager pm = AppContext.getApplication().getPackageManager();
            if (pm != null) {
                // Same lookup as getRunningPackageIcon, but failures go to Logger2, and because
                // Throwable is caught, Errors also end in null.
                drawable = pm.getApplicationIcon(pkgName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.w(e);
        } catch (Throwable e) {
            Logger2.w(e);
        }
        return drawable;
    }

    /**
     * Get icon bitmap by package name
     *
     * @param pkgName The package name
     * @return icon bitmap
     */
    public static Bitmap getIconBitmapByPackageName(String pkgName) {
        final Drawable drawable = getIconDrawableByPackageName(pkgName);
        // The drawable is null for an unknown package, and it is passed to ImageUtils as it is.
        return ImageUtils.drawable2Bitmap(drawable);
    }

    public static void killCurrentProcess() {
        Context context = AppContext.getApplication();
        // Sends the user to the home screen before exiting the VM; starting an activity from the
        // application context requires FLAG_ACTIVITY_NEW_TASK.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
        System.exit(0);
    }

    /**
     * 获取当前进程名字
     *
     * @param context 上下文
     */
    public static String getCurProcessName(Context context) {
        // Returns "" for a null context or a missing process list, but null when the list has no
        // entry for this pid, so callers must handle both.
        if (context == null) {
            return "";
        }
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager.getRunningAppProcesses() == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }

        }
        return null;
    }

    /**
     * 判断启动 Intent 的 action 是否以指定前缀开头
     */
    public static boolean checkIntentStartsWith(Activity activity, String url) {
        final Intent intent = activity.getIntent();
        // A null or empty action never matches, and the prefix comparison is case-sensitive.
        if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().startsWith(url)) {
            return true;
        }
        return false;
    }

    public static boolean isAfterP() {
        // O_MR1 is API 27, so this is true on API 28 (Android P) and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
    }

    /**
     * 判断当前进程是否为指定名称的进程
     *
     * @param processName 进程名
     * @return true表示当前进程名与之相同
     */
    public static boolean checkCurrentProcess(String processName) {

        final ActivityManager activityManager = (ActivityManager) AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        if (procList != null) {
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo appProcess : procList) {
                // Both the pid and the name must match, so a list without this pid gives false
                // even when the name is right.
                if (appProcess.pid == myPid && processName.equals(appProcess.processName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * runOnUiThread 替换方法
     */
    public static void runOnUiThread(Runnable runnable) {

        // The first call creates the handler on the main looper. post always queues the runnable,
        // even on the main thread, so it never runs inside this call.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(runnable);
    }
}
