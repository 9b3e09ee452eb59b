/*
 * Checks how StorageVolumeRegistry picks a volume and places files. The setup gives each known
 * volume a real directory and fake block counts. The tests then ask for room, read back the chosen
 * volume and the app directory, and switch the external storage state to see where getFile puts a
 * file.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.m4399.framework.TestApplication;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The app's directory on the storage volumes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class StorageVolumeRegistryTest {

    /** The registry keeps the volumes of the process; each test runs in fresh directories. */
    @Before
    public void volumesExist() {
        for (StorageVolume volume : StorageVolumeRegistry.getStorageVolumes()) {
            new File(volume.getPath()).mkdirs();
            // ShadowStatFs reports 1000 total blocks and 500 free and available blocks for the
            // path. That is enough for the small request below but never for Long.MAX_VALUE.
            ShadowStatFs.registerStats(volume.getPath(), 1000, 500, 500);
        }
    }

    @Test
    public void theAppDirectoryIsNamedByTheAppOnAVolumeWithRoomForTheFile() {
        // The chosen volume also becomes the current one, which the next assertion relies on.
        StorageVolume volume = StorageVolumeRegistry.getStorageFreeSpace(1, 1024);
        assertTrue(StorageVolumeRegistry.getStorageVolumes().contains(volume));
        assertSame(volume, StorageVolumeRegistry.getCurrentStorageVolum());
        File appDir = new File(StorageVolumeRegistry.getAppPath());
        assertEquals(new File(volume.getPath()), appDir.getParentFile());
        assertTrue(appDir.isDirectory());

        // No volume has Long.MAX_VALUE bytes free, so the call returns null rather than a volume.
        assertNull(StorageVolumeRegistry.getStorageFreeSpace(1, Long.MAX_VALUE));
    }

    @Test
    public void filesGoToTheAppDirectoryWithAnSdCardAndToTheCacheWithout() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With MEDIA_REMOVED the file goes under the app cache path. The directory argument and
        // the name's own folder are joined, giving <cache>/logs/day/a.log, and the missing parent
        // directories are created.
        File cached = StorageVolumeRegistry.getFile("/logs", "day/a.log");
        assertEquals(new File(StorageVolumeRegistry.getAppCachePath() + "/logs/day", "a.log"), cached);
        assertTrue(cached.getParentFile().isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File onCard = StorageVolumeRegistry.getFile("/logs", "day/a.log");
        assertEquals(new File(StorageVolumeRegistry.getAppPath() + "/logs/day", "a.log"), onCard);
        assertTrue(onCard.getParentFile().isDirectory());
    }
}
