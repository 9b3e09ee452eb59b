/*
 * Launches the system package installer for a downloaded APK and logs each attempt to an
 * ".install" file beside it. install() notifies the install manager, starts installation from the
 * path given by the subclass, saves the task, schedules an install log entry and reports the
 * Installing state. There are two launch routes: ACTION_VIEW with a file URI, and
 * ACTION_INSTALL_PACKAGE with a FileProvider content URI. On N and later, canInstallByPath decides
 * which route runs first, and the other is tried if the first throws. The log file is a static
 * field, so all static helpers write to whichever file the most recently constructed installer
 * set.
 */
package com.download.install;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.download.DownloadChangedKind;
import com.download.DownloadDbUtils;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.framework.utils.AppContext;
import com.framework.utils.FileUtils;

import java.io.File;
import java.util.List;

public abstract class ApkInstaller {

    /**
     * Substrings checked against each resolver's package name in selectSystemInstaller; a match
     * makes that resolver the chosen installer.
     */
    private static final String[] INSTALLER_PACKAGES = {
            "com.android.packageinstaller",
            "com.miui.packageinstaller",
            "com.google.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.lenovo",
            "com.zhuoyi",
    };

	protected DownloadTask mDownloadModel;
	/**
	 * Static and reassigned by every constructor, so concurrent installers share the last one set.
	 */
	private static File logFile;
	
	protected ApkInstaller(DownloadTask model){
		mDownloadModel = model;
		// For example, an APK at /sdcard/d/x.apk with app name "Foo" logs to
		// /sdcard/d/Foo.install.
		logFile = new File(new File(model.getFileName()).getParentFile(), model.getAppName() + ".install");
	}
	
	protected String getApkFilePath(){
		return mDownloadModel.getFileName();
	}
	
	public void install(){
		// Start is announced before the installer activity is launched. The Installing change is
		// reported last, after the task has been saved.
		InstallManager.getInstance().notifyStartInstall(mDownloadModel);

		String path = getApkFilePath();
		installAllApk(path);
        DownloadDbUtils.updateInfo(mDownloadModel);
        // The install log call runs on the main thread 2500 ms after the launch attempt, whatever
        // its result.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadLogger.onInstall(mDownloadModel);
            }
        }, 2500);
		DownloadManager.getInstance()
				.onNotifDownloadChanged(mDownloadModel, DownloadChangedKind.Installing);
	}
	
	public static void installAllApk(String path){
    	 // APKs under this app's own data directory or under /data/user/ first go through
    	 // FileUtils.chmodAppCacheFile; all other paths are installed as they are.
    	 if(path.contains("data/data/"+AppContext.getApplication().getPackageName())) {//安装cache区下面的应用时需要
		 
    		installCacheApk(path);
    	}else if(path.startsWith("/data/user/")){
    		installCacheApk(path);  		
    	}else{
    		installApk(path);
    	}
    }
    
    public static void installApk(String path) {
    	if (TextUtils.isEmpty(path))
    		return;
      installApk(new File(path));
    }
    
    public static void installCacheApk(String path) {
    	File f = new File(path);
    	FileUtils.chmodAppCacheFile(f);
    	installApk(f);
    }

    public static void selectSystemInstaller(Context context, Intent intent){
        ResolveInfo info = null;
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The break exits only the inner loop, so the scan goes on through every resolver and the
        // last match in list order is the one kept.
        for(ResolveInfo inf : infos){
            DownloadLogger.writeLog(logFile, "查询安装器: " + inf);
            for(String pkg : INSTALLER_PACKAGES){
                if(inf.activityInfo.packageName.contains(pkg)){
                    info = inf;
                    DownloadLogger.writeLog(logFile, "选择默认安装器：{}  ", inf);
                    break;
                }
            }
        }

        if(info==null){
            DownloadLogger.writeLog(logFile, "没有找到期望的安装器");
            return;
        }

        ActivityInfo activityInfo = info.activityInfo;
        if(activityInfo==null){
            return;
        }

        // Restricting the package makes resolution pick that installer. When nothing matched, the
        // intent is left unrestricted and normal system resolution applies.
        intent.setPackage(activityInfo.packageName);
    }

    /**
     * @param apkFile apk 文件
     */
    public static void installApk(final File apkFile) {
        // A missing file ends the attempt silently, with no log entry.
        if(apkFile==null || !apkFile.exists()){
            return ;
        }
        final Application context = AppContext.getApplication();

        // Below N only the view route runs, and with isInner false, so the installer rejection
        // check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            DownloadLogger.writeLog(logFile, "Build.VERSION.SDK_INT < Build.VERSION_CODES.N 开始执行installApkBelowN安装方法 ");
            startViewIntent(context, apkFile, false);
            return;
        }

        // When install by path is ruled out, the content-URI route goes first and the view route
        // is the fallback. Both failures are logged, not thrown.
        if(!canInstallByPath(apkFile)){
            try{
                DownloadLogger.writeLog(logFile, "canInstallByPath 返回false， 开始执行installApkAfterN安装方法 ");
                startInstallIntent(context, apkFile);
            }catch (Exception e){
                DownloadLogger.writeLog(logFile, "installApkAfterN 安装失败 " + Log.getStackTraceString(e) + ", \n开始执行installApkBelowN安装方法 ");
                try{
                    startViewIntent(context, apkFile, true );
                }catch (Exception e2){
                    DownloadLogger.writeLog(logFile, "installApkBelowN 安装失败 " + Log.getStackTraceString(e2));
                }
            }
            return ;
        }

		// Otherwise the view route goes first and the content-URI route is the fallback.
		DownloadLogger.writeLog(logFile, "开始执行installApkBelowN安装方法 ");
        try {
        	startViewIntent(context, apkFile, true );
		}catch (Exception ex){
        	DownloadLogger.writeLog(logFile, "installApkBelowN 安装失败\n " + Log.getStackTraceString(ex) + "\n 开始执行installApkAfterN安装方法 ");
        	try {
        		startInstallIntent(context, apkFile);
        	}catch (Exception ex2){
        		DownloadLogger.writeLog(logFile, "installApkAfterN 安装失败 " + Log.getStackTraceString(ex2));
        	}
		}
    }

    private static void startInstallIntent(Context context, File apkFile){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority is the package name plus ".FileProvider" and has to match a provider
        // declared for this app. FileProvider throws IllegalArgumentException for files outside
        // its configured paths, and the caller catches that.
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", apkFile);

        intent.setData(apkUri);
        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Read and write grants go to every activity that can handle the intent, because the one
        // the system will choose is not known yet.
        for(ResolveInfo inf : infos){
            DownloadLogger.writeLog(logFile, "查询安装安装器: " + inf);
            context.grantUriPermission(inf.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        ComponentName cmp = intent.resolveActivity(manager);
        DownloadLogger.writeLog(logFile, "最优安装器 " + cmp);
        // Throwing here lets the caller catch it and switch to the other route.
        if (cmp == null) {
            throw new RuntimeException("无法找到 intent " + intent + "对应的activity");
        }
        context.startActivity(intent);
        DownloadLogger.writeLog(logFile, "开始执行startActivity安装 " + intent);
    }

    private static void startViewIntent(Context context, File apkFile, boolean isInner) {
        // isInner true builds an anonymous Intent subclass, and also enables the installer
        // rejection check below on N and later.
        Intent intent = isInner ?new Intent(){} :  new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // On N and later, an app targeting API 24 or higher gets FileUriExposedException when it
        // passes a file URI to startActivity; the caller catches this like any other failure.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        selectSystemInstaller(context, intent);

        ComponentName cmp = intent.resolveActivity(context.getPackageManager());

        DownloadLogger.writeLog(logFile, "默认安装器 : " + cmp);
        if (cmp == null) {
            throw new RuntimeException("无法找到 intent " + intent + "对应的activity");
        }

        // 命中以下安装器时拒绝安装
        if(isInner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            String fullName = cmp.toString();
            if(fullName.contains(".tencent.")
                    || fullName.contains(".pp.")
                    || fullName.contains(".ninegame.")
                    || fullName.contains(".wandoujia.")
                    || fullName.contains("ResolverActivity")
                    || fullName.contains(".wisdomtree.")
                    || fullName.contains(".citizencard")
                    || fullName.contains(".kingroot")
                    || fullName.contains("qihoo")
                    || fullName.contains("com.excean.gspace")
            ){
               throw new RuntimeException("匹配的首个安装器非法");
            }
        }
        context.startActivity(intent);
        DownloadLogger.writeLog(logFile, "开始执行startActivity安装 " + intent.getAction() + ", " + apkFile);
    }

    private static boolean canInstallByPath(File file){
        if( file == null){
            return false;
        }

        // Result by case: true below N; false above P or on release "Q"; false for paths under
        // /data; false for the listed device; true otherwise. For example, SDK 27 with an APK on
        // external storage on an unlisted device gives true, so the view route runs first.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            DownloadLogger.writeLog(logFile, "canInstallByPath Build.VERSION.SDK_INT < Build.VERSION_CODES.N , return true ");
            return true;
        }

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P || "Q".equals(Build.VERSION.RELEASE)){
			DownloadLogger.writeLog(logFile, "canInstallByPath Build.VERSION.SDK_INT > 28 , return false ");
			return false;
		}


		String apkPath = file.getAbsolutePath();
		// The SDK check is always true at this point, because SDK versions below N returned
		// earlier.
		if(apkPath.startsWith("/data") && Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
			DownloadLogger.writeLog(logFile, "canInstallByPath apkPath.startsWith('data') , return false");
			return false;
		}
		// Each entry is brand, model and SDK string, all compared exactly with the Build fields.
		String [][] excludeList = {
				{"xiaomi", "Redmi 6A", "27"}, // 小米 Redmi 6A, SDK 27
        };

        for (String [] rules : excludeList){
           if(rules[0].equals(Build.BRAND) && rules[1].equals(Build.MODEL) && rules[2].equals(Build.VERSION.SDK)){
              return false;
           }
        }

        return true;
    }
}
