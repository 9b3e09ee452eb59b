/*
 * Drives failing downloads through DownloadManager and checks the status and flags each one
 * leaves. The cases are a file deleted from the server, a network that goes away and returns, a
 * MockWebServer whose ranged answers break off, and a wrong md5. A last case passes a write
 * failing with ENOSPC straight to HandlerRegistry.handlerError. Waits go through EngineFixture, so
 * the main looper runs the engine's callbacks.
 */
package com.download.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;

import com.download.DownloadConfigKey;
import com.download.DownloadImplType;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.download.okhttp.handler.HandlerRegistry;
import com.download.okhttp.request.HeadRequest;
import com.framework.config.ConfigHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** How a download ends on a 404, a lost network, a bad md5 and a full storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadErrorsTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void missingServerFileFailsAndIsNotRetriedAfterRestart() throws Exception {
        File missing = new File(engine.served, "gone.apk");
        // The file is served first so the task gets its url and md5, then deleted so the server
        // can no longer find it.
        DownloadTask task = engine.task("com.example.gone", engine.serve("gone.apk", 10));
        missing.delete();

        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 7, 30000);
        // The not-found flag is kept in the task's extras.
        assertTrue(task.getExtra("download.server.file.not.found", false));
        DownloadTask found = EngineFixture.restart().getDownloadInfo("com.example.gone");
        assertEquals(7, found.getStatus());
        // After the restart the failed task has no request, so it was not started again.
        assertEquals(null, found.getRequest());
    }

    @Test
    public void waitsWithoutNetworkThenGoesOn() throws Exception {
        DownloadTask task = engine.task("com.example.game", engine.serve("game.apk", 1048576));
        List<Integer> statuses = new ArrayList<>();
        task.addDownloadChangedListener((kind, t) -> statuses.add(t.getStatus()));
        // -1 leaves no active network while the task is added.
        engine.network(-1);

        DownloadManager.getInstance().addDownloadTask(task);
        assertTrue(engine.await(() -> task.getStatus() == 12, 30000));

        engine.network(ConnectivityManager.TYPE_WIFI);
        engine.awaitStatus(task, 4, 30000);
        // The listener saw status 12 on the way to 4, so the wait was reported and not only
        // reached.
        assertTrue(statuses.toString(), statuses.contains(12));
    }

    @Test
    public void aFileWhoseAnswersKeepBreakingOffFailsOnceItsRetriesAreUsed() throws Exception {
        File served = engine.serve("game.apk", 1048576);
        long length = served.length();
        MockWebServer breaking = new MockWebServer();
        breaking.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = new MockResponse().setHeader("Accept-Ranges", "bytes")
                        .setHeader("Content-Type", "application/vnd.android.package-archive");
                String range = request.getHeader("Range");
                // HEAD and unranged requests get only the length header, from which the engine
                // learns the size and the range support.
                if ("HEAD".equals(request.getMethod()) || range == null) {
                    return answer.setHeader("Content-Length", length);
                }
                String[] span = range.substring("bytes=".length()).split("-");
                long start = Long.parseLong(span[0]);
                // An open range such as bytes=100- runs to the last byte. For bytes=0-524287 the
                // answer claims 524288 bytes, from 0 to 524287.
                long end = span.length > 1 ? Long.parseLong(span[1]) : length - 1;
                // each answer breaks off before its body
                return answer.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length)
                        .setHeader("Content-Length", end - start + 1)
                        .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
            }
        });
        breaking.start();
        try {
            DownloadTask task = engine.task("com.example.game", served);
            task.setDownloadUrl(breaking.url("/files/game.apk").toString());

            DownloadManager.getInstance().addDownloadTask(task);

            // Every ranged answer fails, so the task ends only once its retries are used up.
            engine.awaitStatus(task, 7, 30000);
        } finally {
            // The finally shuts the server down even when the wait throws.
            breaking.shutdown();
        }
    }

    @Test
    public void md5MismatchFailsAndNextTasksDownloadInPieces() throws Exception {
        DownloadTask task = engine.task("com.example.game", engine.serve("game.apk", 4096));
        // This md5 cannot match the random file, so the check after the download fails.
        task.setDownloadMd5("0123456789abcdef0123456789abcdef");

        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 8, 30000);
        // The failed file's bytes are not counted; current bytes go back to 0.
        assertEquals(0, task.getCurrentBytes());
        // After the md5 failure the task switches to OKHttpPiece, and the DOWNLOAD_FILE_MD5_ERROR
        // setting becomes true.
        assertEquals(DownloadImplType.OKHttpPiece, task.getDownloadImplType());
        assertTrue((Boolean) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_FILE_MD5_ERROR));
    }

    @Test
    public void fullStorageStopsTheTask() throws Exception {
        // With write permission granted, the error can be read only as full storage, not as a
        // denied permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadTask task = engine.task("com.example.game", engine.serve("game.apk", 4096));
        // The HeadRequest only carries the task into handlerError; nothing is sent.
        HeadRequest request = new HeadRequest(task);

        // The message carries ENOSPC as a failed write reports it; true means the handler took the
        // error.
        assertTrue(HandlerRegistry.handlerError(request, new IOException("write failed: ENOSPC (No space left on device)")));

        assertEquals(9, task.getStatus());
        // The permission-deny flag stays false because the permission was granted.
        assertFalse(task.getExtra("download.file.permission.deny", false));
    }
}
