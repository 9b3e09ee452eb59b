/*
 * Runs two full downloads against the EngineFixture's local server. The first serves an APK and an
 * OBB and lists the OBB in the task's PPK extra with its URL, size and md5. After the task reaches
 * status 4, it checks that both files arrived intact and that the OBB sits in a folder named after
 * the package. The second test builds a one-entry plugin zip and points the plugin URL, the TR
 * template and a registered DownloadLoader at it, then starts a TRShare task. It expects the
 * plugin to be unpacked and recorded in ConfigHelper, and the task to end as OKHttpPiece with the
 * whole file downloaded.
 */
package com.download.okhttp.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.download.DownloadConfigKey;
import com.download.DownloadImplType;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.download.PPKModel;
import com.download.loader.DownloadLoader;
import com.framework.config.ConfigHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A game with an OBB file, and the TR plugin fetched for a TRShare download. */
@RunWith(RobolectricTestRunner.class)
public class ObbAndPluginDownloadTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void downloadsTheGameAndItsObbFile() throws Exception {
        File apk = engine.serve("game.apk", 300000);
        File obb = engine.serve("main.1.com.example.game.obb", 700000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadTask task = engine.task("com.example.game", apk);
        // The total covers both files, 300000 + 700000 = 1000000 bytes, so the task's size
        // includes the OBB.
        task.setTotalBytes(apk.length() + obb.length());
        // The PPK extra is a JSON array of OBB entries; each entry's md5 lets the downloaded OBB
        // be compared with the served one.
        task.putExtra("download.ppk.json.key", new JSONArray().put(new JSONObject()
                .put("url", engine.url(obb)).put("size", obb.length()).put("md5", EngineFixture.md5(obb))));

        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 4, 30000);
        // The model is built from the PPK extra, so its first OBB is the single entry listed
        // above.
        PPKModel.ObbModel obbModel = task.getPPKModel().getObbs().get(0);
        File obbFile = new File(obbModel.getFilePath());
        assertEquals("main.1.com.example.game.obb", obbFile.getName());
        // The OBB is placed in a directory named after the package, not beside the APK.
        assertEquals("com.example.game", obbFile.getParentFile().getName());
        assertEquals(EngineFixture.md5(obb), EngineFixture.md5(obbFile));
        assertEquals(EngineFixture.md5(apk), EngineFixture.md5(new File(task.getFileName())));
    }

    @Test
    public void trSharePluginIsFetchedAndUnpackedThenTheDownloadFallsBackToPieces() throws Exception {
        // 11 × 1048576 = 11534336 bytes, the same size PieceVerifyTest uses for its piece-checked
        // downloads.
        File served = engine.serve("game.apk", 11 * 1048576);
        File plugin = new File(engine.served, "plugin.zip");
        // The plugin zip holds a single entry, libtr.so, whose bytes start with the ELF magic;
        // this entry name is what the test later expects as the plugin path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plugin))) {
            zip.putNextEntry(new ZipEntry("libtr.so"));
            zip.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        System.setProperty("download.plugin.url", engine.url(plugin));
        // The %s takes the task's TR id, giving /files/tr-42.tr on the local server for this task.
        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_TR_TEMPLATE, engine.server.url() + "/files/tr-%s.tr");
        // The registered loader reports version 2, which the test later expects to be stored as
        // the plugin version.
        DownloadLoader.registerLoader(new DownloadLoader() {
            @Override
            public DownloadInfo getInfo() {
                DownloadInfo info = new DownloadInfo();
                info.version = 2;
                return info;
            }
        });
        DownloadTask task = engine.task("com.example.game", served);
        task.setDownloadMd5("");
        task.setTotalBytes(served.length());
        task.putExtra("download.task.change.host.dns", true);
        task.putExtra("download.tr.id", "42");
        // The task starts as TRShare; the assertion below expects it to have switched to
        // OKHttpPiece by the time it reaches status 4.
        task.setDownloadImplType(DownloadImplType.TRShare);

        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 4, 30000);
        // The plugin path is read back from config, where the download stores the location of the
        // unpacked library.
        File so = new File((String) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_PATH));
        assertEquals("libtr.so", so.getName());
        assertTrue(so.exists());
        assertEquals(2, (int) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_VERSION));
        assertEquals(DownloadImplType.OKHttpPiece, task.getDownloadImplType());
        assertEquals(EngineFixture.md5(served), EngineFixture.md5(new File(task.getFileName())));
    }
}
