/*
 * Describes one storage directory, created on construction if absent, together with a numeric type
 * tag. It reports the directory's free and total bytes via StatFs, choosing the int-based or
 * long-based StatFs calls by API level. checkIsAvalible combines the free-space figure with a
 * write check to decide whether the directory can be used.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import common.log.Logger2;

import com.framework.utils.FileUtils;

import java.io.File;

/**
 * 存储设备信息
 */
@SuppressLint("NewApi")
public class StorageVolume {

    private String path;//设备路径
    /**
     * StorageVolumeRegistry tags the app cache directory 0, primary external storage 1 and other
     * external volumes 2; the single-argument constructor leaves it 0.
     */
    private int storageType;//设备类型

    public StorageVolume(String path) {
        this.path = path;

        File file = new File(this.path);
        if (!file.exists()) {
            // The mkdirs result is not checked; a directory that could not be created later
            // reports 0 free space.
            file.mkdirs();
        }
    }

    public StorageVolume(String path, int type) {
        this(path);
        this.storageType = type;
    }

    /**
     * 验证此存储设备是否有效
     */
    public boolean checkIsAvalible(long freeSize) {
        boolean res = false;
        // Zero means use the default of 10 * 1024 = 10240 bytes. The free space must be strictly
        // greater than the threshold before the write check runs.
        if (freeSize == 0) {
            freeSize = 10 * 1024;
        }
        if (getFreeSpace() > freeSize) {
            File file = new File(path);
            res = FileUtils.checkPathAllowWrite(file);
        }

        return res;
    }

    /**
     * 获取存储设备空闲大小
     */
    public long getFreeSpace() {
        long value = 0;
        try {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                long blockSize;
                long availableBlocks;

                StatFs stat = new StatFs(path);
                // Below API 18 only the int-returning StatFs methods exist. getFreeBlocks also
                // counts blocks reserved for the system, whereas getAvailableBlocksLong counts
                // only blocks usable by apps.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getFreeBlocks();
                } else {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                }

                // blockSize is a long, so for example 4096 * 3,000,000 blocks = 12,288,000,000 is
                // computed without int overflow.
                value = blockSize * availableBlocks;
            }
        } catch (Throwable tr) {
            Logger2.e(tr);
        }

        return value;
    }

    /**
     * 获取存储设备完整路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 获取存储设备类型
     */
    public int getStorageType() {
        return storageType;
    }

    /**
     * 获取存储设备总大小
     */
    public long getTotalSpace() {
        long value = 0;
        if (!TextUtils.isEmpty(path)) {
            try {
                StatFs fs = new StatFs(path);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The cast widens to long before multiplying; without it, 4096 * 1,000,000
                    // blocks would overflow int. A missing path makes StatFs throw, which is
                    // logged, and 0 is returned.
                    value = fs.getBlockSize() * (long) fs.getBlockCount();
                } else {
                    value = fs.getBlockSizeLong() * fs.getBlockCountLong();
                }
            } catch (Throwable tr) {
                Logger2.e(tr);
            }
        }
        return value;
    }

    @Override
    public String toString() {
        // Each call queries the file system twice through StatFs.
        return "StorageVolume{" + "mPath='" + path + '\'' + ", mStorageType=" + storageType + ",spaceInfo " + getFreeSpace() + "/" + getTotalSpace() + '}';
    }
}
