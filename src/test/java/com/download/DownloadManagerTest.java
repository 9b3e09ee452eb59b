/*
 * Runs whole downloads through DownloadManager against the local server that EngineFixture sets
 * up. The cases are a large file split across three threads, a paused task whose saved piece
 * positions decide the range asked for after a restart, and a task on a mobile network that goes
 * on once Wi-Fi comes. EngineFixture.restart acts as a new process, so each check after it sees
 * only what the database kept. engine.await and awaitStatus run the main looper, where the
 * listeners are called.
 */
package com.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A task added to DownloadManager is downloaded in range pieces, checked and kept. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void downloadsInPiecesAndIsFoundAgainAfterRestart() throws Exception {
        File served = engine.serve("game.apk", 24 * 1048576 + 123);
        DownloadTask task = engine.task("com.example.game", served);
        task.putExtra("download.concurrent.download.thread", 3);
        List<DownloadChangedKind> kinds = new ArrayList<>();
        List<Integer> statuses = new ArrayList<>();
        task.addDownloadChangedListener((kind, t) -> {
            kinds.add(kind);
            if (kind == DownloadChangedKind.Status) statuses.add(t.getStatus());
        });

        // slow enough that the progress, read every 100 ms, is seen while the pieces come in
        engine.server.throttle(16 * 1048576);
        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 4, 30000);
        assertEquals(EngineFixture.md5(served), EngineFixture.md5(new File(task.getFileName())));
        // Three threads give three entries in the saved piece list.
        assertEquals(3, ((JSONArray) task.getExtra("download.tasks.key")).length());
        assertTrue(engine.await(() -> kinds.contains(DownloadChangedKind.Progess), 30000));
        // statuses keeps the order of the Status changes, so index 0 is the first status the task
        // reported.
        assertEquals(Integer.valueOf(0), statuses.get(0));

        // After the restart the task comes from the database alone, so its status, file name and
        // total size must all have been saved.
        DownloadTask found = EngineFixture.restart().getDownloadInfo("com.example.game");
        assertEquals(4, found.getStatus());
        assertEquals(task.getFileName(), found.getFileName());
        assertEquals(served.length(), found.getTotalBytes());
    }

    @Test
    public void resumesFromTheDatabasePositionsAfterRestart() throws Exception {
        File served = engine.serve("game.apk", 2 * 1048576 + 4321);
        DownloadTask task = engine.task("com.example.game", served);
        task.putExtra("download.concurrent.download.thread", 2);
        DownloadManager manager = DownloadManager.getInstance();
        // The first run is paused as it starts, as a tap on the progress bar does
        manager.addDownloadTaskChangeListener((kind, t) -> {
            // Pausing on the first status 0 stops the run before its pieces finish. The wait below
            // then needs status 3 and a saved piece list in the database.
            if (kind == DownloadChangedKind.Status && t.getStatus() == 0) manager.pauseDownload(t);
        });
        manager.addDownloadTask(task);
        assertTrue(engine.await(() -> saved("com.example.game").getStatus() == 3
                && saved("com.example.game").getExtra("download.tasks.key") != null, 10000));

        // The process dies after the first piece was written and saved
        JSONArray pieces = task.getExtra("download.tasks.key");
        // endOffset is inclusive, so endOffset + 1 is both the byte count up to the end of the
        // first piece and the next offset to fetch.
        long firstEnd = pieces.getJSONObject(0).getLong("endOffset") + 1;
        byte[] data = Files.readAllBytes(served.toPath());
        try (RandomAccessFile file = new RandomAccessFile(task.getFileName(), "rw")) {
            // Writing the real bytes keeps the final md5 check meaningful, since the resumed run
            // adds only the rest of the file.
            file.write(data, 0, (int) firstEnd);
        }
        pieces.getJSONObject(0).put("position", firstEnd);
        task.setCurrentBytes(firstEnd);
        DownloadDbUtils.updateInfo(task);
        // The saved position reaches the database later, so the test waits for firstEnd to show
        // there before the restart.
        assertTrue(engine.await(() -> saved("com.example.game").getCurrentBytes() == firstEnd, 30000));

        DownloadManager restarted = EngineFixture.restart();
        DownloadTask found = restarted.getDownloadInfo("com.example.game");
        // Clearing the log first leaves only the resumed run's requests for the range check below.
        ShadowLog.clear();
        assertTrue(restarted.resumeDownload(found));

        engine.awaitStatus(found, 4, 30000);
        assertEquals(EngineFixture.md5(served), EngineFixture.md5(new File(found.getFileName())));
        List<String> ranges = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("range:bytes=")) ranges.add(item.msg.substring(item.msg.indexOf("range:")).trim());
        }
        // With the first piece written whole, only one range is requested, from firstEnd to the
        // last byte. For example, a firstEnd of 1000 on this 2101473-byte file gives
        // range:bytes=1000-2101472.
        assertEquals(Collections.singletonList("range:bytes=" + firstEnd + "-" + (served.length() - 1)), ranges);
    }

    @Test
    public void waitsForWifiOnMobileAndGoesOnWhenTheNetworkChanges() throws Exception {
        File served = engine.serve("game.apk", 1048576);
        DownloadTask task = engine.task("com.example.game", served);
        // Priority 0 on a mobile network makes the task wait, so its status is already 21 right
        // after adding, without any looper run.
        task.setPriority(0);
        engine.network(ConnectivityManager.TYPE_MOBILE);

        DownloadManager.getInstance().addDownloadTask(task);
        assertEquals(21, task.getStatus());

        // Switching to Wi-Fi goes through NetworkStatusManager.onNetworkChanged, after which the
        // waiting task must finish.
        engine.network(ConnectivityManager.TYPE_WIFI);
        engine.awaitStatus(task, 4, 30000);
    }

    /**
     * Reads the saved tasks straight from the database. Returning a blank DownloadTask when none
     * matches keeps the await conditions free of null checks.
     */
    private static DownloadTask saved(String packageName) {
        for (DownloadTask task : DownloadDbUtils.loadDatabaseDownloads()) {
            if (packageName.equals(task.getPackageName())) return task;
        }
        return new DownloadTask();
    }
}
