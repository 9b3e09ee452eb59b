/*
 * Decides whether a downloaded APK is installed through root or through the base installer, then
 * runs the install on a background task. install works out isRootInstall on the calling thread.
 * The background run then calls onPreInstall, then the root install or onNext(-1), saves the model
 * with DownloadDbUtils.updateInfo and ends with onPostInstall. Subclasses hook in through
 * onPreInstall, onNext and onPostInstall, and can set isInstall to false to stop the run right
 * after onPreInstall.
 */
package com.download.install;

import com.chrisplus.rootmanager.container.Result;
import com.download.DownloadConfigKey;
import com.download.DownloadDbUtils;
import com.download.DownloadTask;
import com.framework.config.ConfigHelper;
import com.framework.utils.AppContext;
import com.framework.utils.TaskUtil;

import root.shell.core.RootHelper;

/**
 * @简述 普通安装
 */

public class DefaultApkInstaller extends ApkInstaller {

    /**
     * Worked out in install before the background task starts, then read by onPreInstall and by
     * the task.
     */
    protected boolean isRootInstall;

    protected boolean isInstall = true;

    protected DefaultApkInstaller(DownloadTask downloadTask) {
        super(downloadTask);
    }

    @Override
    public final void install() {
        String currentPackage = AppContext.getApplication().getPackageName();
        boolean isSelfUpdate = mDownloadModel.getPackageName().equals(currentPackage);
        boolean isRootModeOpen = ConfigHelper.getValue(DownloadConfigKey.IS_OPEN_ROOT_INSTALL);
        boolean isRooted = RootHelper.getInstance().hasRooted() ;
        //root安装失败次数>=3,不进行root安装
        int failureTimes = mDownloadModel.getSlientInstallFail();
        // Three or more recorded failures make the device count as not rooted, which also turns
        // the root switch off below; e.g. root with 2 failures keeps root install possible, with 3
        // it does not.
        isRooted = failureTimes < 3 & isRooted;
        //如果当前root模式开启且手机未root，则关闭root模式开关
        if (isRootModeOpen && !isRooted) {
            ConfigHelper.setValue(DownloadConfigKey.IS_OPEN_ROOT_INSTALL, false);
        }
        // This parses as (isRootModeOpen && isSelfUpdate) ? false : (isRooted & isRootModeOpen). A
        // root install therefore needs the switch on, root available and a package other than this
        // app's own.
        isRootInstall = isRootModeOpen && isSelfUpdate ? false : isRooted & isRootModeOpen;

        TaskUtil.async(new Runnable() {
            @Override
            public void run() {
                onPreInstall();
                if (!isInstall) {
                    return;
                }
                Integer result ;
                if (isRootInstall) {
                    // 安装路径
                    int locExtend = ConfigHelper.getValue(DownloadConfigKey.ROOT_INSTALL_LOCATION_INDEX);
                    String loc = "";
                    // Index 1 maps to "in" and 0 to "ex"; any other index passes an empty
                    // location.
                    if (locExtend == 1) {
                        loc = "in";
                    } else if (locExtend == 0) {
                        loc = "ex";
                    }
                    Result pkgResult = RootHelper.getInstance().installPackage(mDownloadModel.getFileName(), loc);
                    result = pkgResult.getStatusCode();
                    onNext(result);
                } else {
                    onNext(-1);
                }
                DownloadDbUtils.updateInfo(mDownloadModel);
                onPostInstall();
            }
        });
    }

    /**
     * Maps a step result to the model status: 17 is stored as is and -1 hands over to the base
     * installer. A root status code above 100 marks a root install failure and sets status 4; any
     * other code sets status 5.
     */
    protected void onNext(Integer value) {
        switch (value) {
            case 17:
                mDownloadModel.setStatus(17);
                break;
            case -1:
                super.install();
                break;
            default:
                if (value > 100) {
                    // root安装失败
                    mDownloadModel.setSlientInstallFail();
                    mDownloadModel.setStatus(4);
                } else {
                    mDownloadModel.setStatus(5);
                }
        }
    }


    protected void onPreInstall() {
        if (isRootInstall) {
            onNext(17);
        }
    }

    protected void onPostInstall() {
        // no op
    }
}
