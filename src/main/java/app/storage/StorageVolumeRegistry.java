/*
 * Builds, once per process, a static list of usable storage directories and picks one as the place
 * for the app's files. The static initializer fills the list by API level: the default external
 * directory below API 14, paths from StorageManager's hidden getVolumePaths via reflection for API
 * 14–18, and getExternalFilesDirs from API 19. It also records the app cache directory as a type 0
 * volume kept outside the list. getCurrentStorageVolum lazily selects and caches a volume from a
 * stored priority setting, and getStorageFreeSpace can replace that choice. getAppPath, getDir and
 * getFile then derive directories under the chosen volume, named by appRootPath with numeric
 * suffixes on conflict.
 */
package app.storage;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import common.log.Logger2;

import com.framework.config.ConfigManager;
import com.framework.config.ConfigValueType;
import com.framework.swapper.SwapperManager;
import com.framework.utils.AppContext;
import com.framework.utils.FileUtils;
import com.framework.utils.ReflectUtils;
import com.framework.utils.SdCardUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 管理存储设备<br/>
 * 管理外存公共目录的访问<br/>
 * Registry of all accessible storage volumes. <br/>
 * Includes primary external storage as well as any secondary external storage
 * (such as SD cards).
 */

public class StorageVolumeRegistry {

    static {
        // Runs before any static method. The fields below have no initializers, so the values set
        // here are not reset afterward. Adding an initializer to them would overwrite these
        // values, because static initializers run in textual order.
        initVolumes();
    }

    private static String appCachePath;
    private static boolean storageChecked;

    private static List<StorageVolume> volumes;
    private static StorageVolume internalVolume;
    /**
     * Null until getCurrentStorageVolum picks a volume; getStorageFreeSpace may later replace it.
     */
    private static StorageVolume currentVolume; //当前设定宿主程序缓存目录的存储设备

    private static String appRootPath;

    private static void initVolumes() {
        volumes = new ArrayList<StorageVolume>();
        try {
            Context context = AppContext.getApplication();

            String cachePath = context.getCacheDir().getPath();
            // Kept outside volumes. getCurrentStorageVolum falls back to it only when the list
            // yields nothing, and getStoragVolume and getStorageFreeSpace return it for type 0.
            internalVolume = new StorageVolume(cachePath, 0);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {//仅使用默认的外部存储目录
                File file = Environment.getExternalStorageDirectory();
                StorageVolume sv = new StorageVolume(file.getAbsolutePath(), 1);
                volumes.add(sv);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                addLegacyVolumes(context);
            } else {
                addExternalFilesVolumes(context);
            }
        } catch (Throwable e) {
            // A failure here can leave volumes partly filled and internalVolume null, but the root
            // path below is still set.
            Logger2.e(e);
        }

        // The storage provider's root path names the app directory on the chosen volume; "app" is
        // used when it supplies none.
        String rootPath = SwapperManager.getInstance().getStorage().getRootPath();
        if (rootPath != null) {
            appRootPath = rootPath;
        } else {
            appRootPath = "app";
        }
    }

    private static void addExternalFilesVolumes(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        try {
            /*返回可能的扩展存储目录
            * containing the file(s) for the requested type(ie /xx/xx/Android/xxx/ ).
            *  */
            File[] files = context.getExternalFilesDirs(null);
            Logger2.d("application.getExternalFilesDirs \u8fd4\u56de " + Arrays.toString(files));
            if (files == null) {
                return;
            }
            // Used as a prefix test: a files directory under the primary external root is tagged
            // 1, and one on any other mount is tagged 2.
            String internalVolumeStr = Environment.getExternalStorageDirectory().getAbsolutePath();
            ArrayList<StorageVolume> internalVolumes = new ArrayList<StorageVolume>();
            ArrayList<StorageVolume> externalVolumes = new ArrayList<StorageVolume>();
            String sdPath;
            for (File file : files)//跳过空项
            {
                if (file == null) {
                    continue;
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                sdPath = file.getAbsolutePath();
                // Null entries were skipped above; a path that is still not a writable directory
                // after mkdirs is dropped.
                boolean canwrite = file.isDirectory() && FileUtils.checkPathAllowWrite(file);
                if (!canwrite) {
                    continue;
                }

                if (sdPath.startsWith(internalVolumeStr)) {//位于外部存储根目录下的视为内部存储，其他的为扩展外部存储
                    internalVolumes.add(new StorageVolume(sdPath, 1));
                } else {
                    externalVolumes.add(new StorageVolume(sdPath, 2));
                }
            }
            // Type 1 volumes are appended before type 2, so volumes.get(0), the fallback in
            // getCurrentStorageVolum, is primary storage whenever one was found.
            for (StorageVolume path : internalVolumes) {
                volumes.add(path);
                Logger2.d("\u6dfb\u52a0\u5185\u90e8\u5b58\u50a8\u76ee\u5f55 " + path);
            }
            for (StorageVolume path : externalVolumes) {
                volumes.add(path);
                Logger2.d("\u6dfb\u52a0\u5916\u90e8\u5b58\u50a8\u76ee\u5f55 " + path);
            }
        } catch (Exception ex) {
            Logger2.w(ex);
        }
    }

    /**
     * 通过反射 getVolumePaths 获取本地所有存储器
     *
     * @param context
     */
    private static void addLegacyVolumes(Context context) {
        // The primary external directory is added as type 1 without a writability check and before
        // reflection is attempted, so it survives a reflection failure.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        StorageVolume sd = new StorageVolume(sdcardPath, 1);
        volumes.add(sd);
        Logger2.d("\u6dfb\u52a0\u5185\u90e8\u5b58\u50a8\u76ee\u5f55 " + sd);

        ArrayList<String> SPathes = new ArrayList<String>();

        try {
            StorageManager storegeManger = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is a hidden StorageManager method reached by reflection; any failure
            // is logged and only the primary volume remains.
            Method getAllExternalPathsMethod = StorageManager.class.getDeclaredMethod("getVolumePaths");
            getAllExternalPathsMethod.setAccessible(true);
            //返回该设备下所有的存储设备路径
            Object result = getAllExternalPathsMethod.invoke(storegeManger);
            String prepath = "";
            if (result != null && result instanceof String[]) {
                String value;
                for (String path : (String[]) result) {
                    if (!TextUtils.isEmpty(sdcardPath)) {
                        // Paths equal to or under the primary root are joined into prepath, for
                        // example "/a" and "/a/b" give "/a,/a/b"; all other paths become type 2
                        // candidates. When sdcardPath is empty, no path is collected.
                        if (path.startsWith(sdcardPath) || path.equals(sdcardPath)) {
                            if (!TextUtils.isEmpty(prepath))//多个匹配路径以逗号拼接
                            {
                                value = prepath + ",";
                            } else {
                                value = prepath;
                            }
                            prepath = value + path;
                        } else {
                            SPathes.add(path);
                        }
                    }
                }
            }
            // 返回值未被使用
            TextUtils.isEmpty(prepath);
            for (String path : SPathes) {
                File file = new File(path);
                // Only existing, writable directories are kept as type 2 volumes.
                boolean canwrite = file.exists() && file.isDirectory() && FileUtils.checkPathAllowWrite(file);
                if (!canwrite) {
                    continue;
                }
                StorageVolume ss = new StorageVolume(file.getAbsolutePath(), 2);
                volumes.add(ss);
                Logger2.d("\u6dfb\u52a0\u5916\u90e8\u5b58\u50a8\u76ee\u5f55 " + ss);
            }
        } catch (Exception ex) {
            Logger2.e(ex);
        }
    }

    public static String getStorageRootPath() {
        // Resolves through getCurrentStorageVolum, so the first call may pick and cache the
        // volume.
        return getCurrentStorageVolum().getPath();
    }

    /**
     * 创建相应的目录
     *
     * @return File
     */
    public static File getDir(String path, String dir) {
        File file = null;
        if (path == null) {
            path = "";
        }
        // path and dir are appended as-is onto the app path, which has no trailing separator, so
        // path needs a leading separator. For example, app path "/v/app", path "/img" and dir "s"
        // give "/v/app/img/s"; an empty dir leaves a trailing separator.
        if (SdCardUtils.checkSDCard()) {
            if (dir == null) {
                dir = "";
            }
            StorageVolume currentSStatus = getCurrentStorageVolum();
            StringBuilder builder = new StringBuilder(getAppPath(currentSStatus)).append(path).append(File.separatorChar).append(dir);
            file = new File(builder.toString());
            if (!file.exists()) {
                // A failed mkdirs is only logged; the File is returned either way.
                if (file.mkdirs()) {
                    Logger2.d("\u521b\u5efa\u76ee\u5f55\u6210\u529f");
                } else {
                    Logger2.d("\u521b\u5efa\u76ee\u5f55\u5931\u8d25");
                }
            }
        } else {
            // Without an SD card, the app cache directory is the base; if that path is empty, null
            // is returned.
            if (!TextUtils.isEmpty(getAppCachePath())) {
                if (dir == null) {
                    dir = "";
                }
                StringBuilder builder = new StringBuilder(getAppCachePath()).append(path).append(File.separatorChar)
                        .append(dir);
                file = new File(builder.toString());
                if (!file.exists()) {
                    if (file.mkdirs()) {
                        Logger2.d("\u521b\u5efa\u76ee\u5f55\u6210\u529f");
                    } else {
                        Logger2.d("\u521b\u5efa\u76ee\u5f55\u5931\u8d25");
                    }
                }
            }
        }
        return file;
    }

    /**
     * 创建相应的文件
     *
     * @return File
     */
    public static File getFile(String parentPath, String path) {
        File file = null;
        File parentFile = null;
        String endPara = path;
        String pathTemp = null;
        // Splits at the last separator: "a/b/c.txt" gives directory "a/b" and name "c.txt".
        // "/c.txt" leaves an empty directory part, handled like having no directory. A null path
        // throws.
        int ins = path.lastIndexOf(File.separator);
        if (ins != -1) {
            pathTemp = path.substring(0, ins);
            endPara = path.substring(ins + 1, path.length());
        }
        if (pathTemp != null) {
            if (!"".equals(pathTemp.trim())) {
                parentFile = getDir(parentPath, pathTemp);
            } else {
                parentFile = getDir(parentPath, null);
            }

        } else {
            parentFile = getDir(parentPath, null);
        }
        // If getDir returned null, the File(File, String) constructor treats the name as a
        // relative path.
        file = new File(parentFile, endPara);
        return file;
    }

    public static String getAppPath() {
        return getAppPath(getCurrentStorageVolum());
    }

    public static String getAppPath(StorageVolume sstatus) {
        String path = "";
        if (sstatus != null) {
            path = sstatus.getPath();
            // Each call runs createLivestrongPath from suffix 0 and touches the file system, so
            // the result can change if directories appear or disappear.
            path = createLivestrongPath(path, appRootPath, 0);
        }
        return path;
    }

    public static String getAppCachePath() {
        // Computed once; later calls return the cached path without checking that it still exists.
        if (TextUtils.isEmpty(appCachePath)) {
            appCachePath = AppContext.getApplication().getCacheDir().getPath();
            File apcacheFile = new File(appCachePath);
            if (!apcacheFile.exists()) {
                apcacheFile.mkdir();
                FileUtils.chmodAppCacheFile(apcacheFile);
            }
        }
        return appCachePath;
    }


    // 获取外部存储本地存储路径
    public static synchronized String createLivestrongPath(String path, String appname, int conflictNum) {
        String madePath = "";
        File file;
        String sdCardMadir;
        // 不覆盖，依次改名，避免冲突：appname appname1 appname2 ...
        for (int i = conflictNum; i <= 100; i++) {
            if (i == 0) { // 首次尝试，使用原名
                sdCardMadir = appname;
            } else {
                sdCardMadir = appname + i;
            }
            file = ensureDirectory(path, sdCardMadir);
            if (file.exists()) {
                madePath = file.getAbsolutePath();
                break;
            }
            // Android M（6.0）及以上检查写外部存储权限，无权限时不再继续改名尝试
            boolean hasWritePermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The result is compared to 0 (PackageManager.PERMISSION_GRANTED); a null result
                // from the reflective call counts as no permission.
                Integer hasPermission = (Integer) ReflectUtils.invoke("androidx.core.app.ActivityCompat",
                        "checkSelfPermission", AppContext.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                hasWritePermission = hasPermission != null && hasPermission.intValue() == 0;
            }
            if (!storageChecked) {
                storageChecked = true;
            }
            // Without write permission the loop stops at i = 2, so from conflictNum 0 only
            // appname, appname1 and appname2 are tried.
            if (i >= 2 && !hasWritePermission) {
                break;
            }
        }
        if (TextUtils.isEmpty(madePath)) {
            madePath = path + appname;
        }
        return madePath;
    }

    /**
     * 确保指定目录存在，不存在时尝试创建
     *
     * @param parent     父目录
     * @param sdCardName 目录名
     * @return the folder File
     */
    private static File ensureDirectory(String parent, String sdCardName) {
        File sdApp = null;
        // At most two attempts; the File is returned even if both fail, which is why the caller
        // checks exists().
        for (int i = 2; i > 0; i--) { // 最多尝试两次创建
            sdApp = new File(parent, sdCardName);
            if (sdApp.exists()) {
                break;
            } else {
                sdApp.mkdirs();
                if (sdApp.exists()) {
                    break;
                }
            }
        }
        return sdApp;
    }

    /**
     * 获取当前记录中用作应用存储的 Volume
     */
    public static StorageVolume getCurrentStorageVolum() {
        // The choice is made once and cached. A later change of the priority setting has no effect
        // until getStorageFreeSpace replaces currentVolume.
        if (currentVolume == null) {
            Integer priority = (Integer) ConfigManager.getInstance(AppContext.getApplication()).getValue(ConfigValueType
                    .Integer, "pref.key.storage.priority", 0);
            for (StorageVolume sv : volumes) {
                // Priority 0 takes the first type 1 volume and any other value the first type 2.
                // When none matches, the first listed volume is used, then internalVolume.
                if (priority == 0) { //0 内 外
                    if (sv.getStorageType() == 1) {
                        currentVolume = sv;
                        break;
                    }
                } else { // 1 外 内
                    if (sv.getStorageType() == 2) {
                        currentVolume = sv;
                        break;
                    }
                }
            }
            //外部存储类型可能取不到
            if (currentVolume == null) {
                if (volumes.size() > 0) {
                    currentVolume = volumes.get(0);
                }
            }

            // 没有可用的存储设备时使用内部缓存目录
            if (currentVolume == null) {
                currentVolume = internalVolume;
            }
        }
        return currentVolume;
    }

    /**
     * 获取所有存储设备列表
     */
    public static List<StorageVolume> getStorageVolumes() {
        // Returns the live static list itself.
        return volumes;
    }

    /**
     * 获取指定类型存储设备信息
     */
    public static StorageVolume getStoragVolume(int type) {
        switch (type) {
            // Type 0 is never added to volumes, so it maps to internalVolume; other types return
            // the first match or null.
            case 0:
                return internalVolume;
            default:
                for (StorageVolume sv : volumes) {
                    if (sv.getStorageType() == type) {
                        return sv;
                    }
                }
                break;
        }
        return null;
    }

    /**
     * 获取指定类型剩余空间超过指定大小的存储设备信息
     *
     * @param type 存储设备类型
     * @param size 空间大小
     * @return 返回第一个指定类型空间大于指定大小的存储设备，优先使用指定类型的
     */
    public static StorageVolume getStorageFreeSpace(int type, long size) {
        StorageVolume sv = null;
        switch (type) {
            case 0:
                // For type 0, a usable internalVolume is returned at once without becoming
                // currentVolume; otherwise control falls through to the list search.
                if (internalVolume.checkIsAvalible(size)) {
                    return internalVolume;
                }
                // 内部缓存空间不足时，继续按下面的方式查找
            default:
                //优先使用指定类型的存储设备
                for (StorageVolume _sv : volumes) {
                    if (_sv.getStorageType() == type && _sv.checkIsAvalible(size)) {
                        sv = _sv;
                        break;
                    }
                }
                if (sv == null) {
                    // The second pass accepts any type. A size of 0 means the 10240-byte default
                    // in checkIsAvalible.
                    for (StorageVolume _sv : volumes) {
                        if (_sv.checkIsAvalible(size)) {
                            sv = _sv;
                            break;
                        }
                    }
                }
                break;
        }

        // 兼容因空间满了的存储，需要修改当前存储的路径
        if (sv != null) {
            // A found volume becomes currentVolume, so later getAppPath and getDir calls move to
            // it; a null result leaves currentVolume unchanged.
            if (sv != currentVolume) {
                currentVolume = sv;
            }
        }

        return sv;
    }

    /**
     * 设置app根目录名
     */
    public static void setAppRootPath(String path) {
        // Takes effect on the next getAppPath call, since each call recomputes the directory;
        // currentVolume stays the same.
        appRootPath = path;
    }

}
