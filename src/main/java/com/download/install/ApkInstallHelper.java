/*
 * Picks and runs an installer for a finished download. A "ppk" extension from the mime type wins
 * first, then the patch flag, and otherwise the default installer is used. install does nothing
 * for a null task, a task without auto-install, a task with source 2 or 3, or visibility 2.
 */
package com.download.install;

import com.download.DownloadTask;
import com.download.install.ppk.PpkApkInstaller;
import com.download.patch.DownloadUtils;

public class ApkInstallHelper {

    public static ApkInstaller createInstaller(DownloadTask downloadModel){
        if(downloadModel == null){
            return null;
        }

        // This is checked before isPatch, so a ppk task that is also marked as a patch still gets
        // PpkApkInstaller.
        if("ppk".equals(DownloadUtils.paseFileExtension(downloadModel.getMimeType()))){
            return new PpkApkInstaller(downloadModel);
        }

        if(downloadModel.isPatch()){
            return new PatchApkInstaller(downloadModel);
        }

        return new DefaultApkInstaller(downloadModel);
    }

    public static void install(DownloadTask downloadModel) {
        if(downloadModel == null || !downloadModel.getAutoInstall() || downloadModel.getSource()
                == 2 || downloadModel.getSource()
                == 3){
            return;
        }

        if(downloadModel.getVisibility() == 2){
            return;
        }

        ApkInstaller installer = createInstaller(downloadModel);
        if(installer!=null){
            installer.install();
        }
    }
}
