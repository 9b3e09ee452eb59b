package com.download.install.ppk;

import android.os.Environment;

import com.download.DownloadTask;
import com.download.install.DefaultApkInstaller;
import com.download.log.DownloadLogger;
import com.framework.helpers.ZipUtils;
import com.framework.utils.FileUtils;

import java.io.File;

/**
 * Installs a downloaded .ppk: a zip of the game's apk and its OBB files. The package is unpacked
 * beside itself, the OBB files are moved to the game's OBB directory and the apk is installed.
 */
public class PpkApkInstaller extends DefaultApkInstaller {

    /**
     * Set in onPreInstall; with no .apk inside it stays null and the default path is used; with
     * several, the last listed wins.
     */
    private String apkPath;

    public PpkApkInstaller(DownloadTask downloadTask) {
        super(downloadTask);
    }

    @Override
    protected void onPreInstall() {
        File ppk = new File(mDownloadModel.getFileName());
        // Unpacks into a folder named after the package, next to the .ppk file.
        File unpackDir = new File(ppk.getParentFile(), mDownloadModel.getPackageName());
        ZipUtils.unzipFile(ppk.getAbsolutePath(), unpackDir.getAbsolutePath(), "");
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + mDownloadModel.getPackageName());
        File[] files = unpackDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".apk")) {
                apkPath = files[i].getAbsolutePath();
            } else if (name.endsWith(".obb") && (obbDir.isDirectory() || obbDir.mkdirs())) {
                FileUtils.renameTo(files[i].getAbsolutePath(), new File(obbDir, name).getAbsolutePath());
            }
        }
        DownloadLogger.writeLog(mDownloadModel, "ppk 解压完成, apk:" + apkPath + ", obb目录:" + obbDir);
        super.onPreInstall();
    }

    @Override
    protected String getApkFilePath() {
        return apkPath != null ? apkPath : super.getApkFilePath();
    }
}
