/*
 * Feeds hand-built responses to a range DownloadTask from the okhttp request package, a different
 * class from com.download.DownloadTask. The test checks when onPreProcessResponse throws
 * KidnapException. For a 10-byte file, a 200 answer or a 206 with a Content-MD5 other than the
 * task's md5 is treated as a hijack. A 206 carrying the matching md5 passes.
 */
package com.download.okhttp.request;

import static org.junit.Assert.assertThrows;

import com.download.EngineFixture;
import com.download.okhttp.kidnaps.KidnapException;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/** A range answer that is not the file asked for is taken for a hijack. */
@RunWith(RobolectricTestRunner.class)
public class RangeKidnapTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void aWholeAnswerOrAnotherMd5IsAHijack() throws Exception {
        com.download.DownloadTask task = engine.task("com.example.game", engine.serve("game.apk", 10));
        task.putExtra("download.task.change.host.dns", true);
        // HeadRequest wraps the outer task; endOffset 9 is set against a served file of 10 bytes.
        DownloadTask range = new DownloadTask(new HeadRequest(task), new JSONObject().put("endOffset", 9));

        assertThrows(KidnapException.class, () -> range.onPreProcessResponse(answer(200, task.getDownloadMd5())));
        assertThrows(KidnapException.class, () -> range.onPreProcessResponse(answer(206, "0123456789abcdef0123456789abcdef")));
        range.onPreProcessResponse(answer(206, task.getDownloadMd5()));
    }

    /**
     * Builds a response with no network call. Content-Length is always 10, matching the served
     * file, so only the code and the md5 differ between cases.
     */
    private static Response answer(int code, String md5) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("").header("Content-MD5", md5)
                .header("Content-Length", "10").build();
    }
}
