/*
 * Runs a download with error log reporting switched on and reads what reaches the log sink file.
 * who.json on the local server answers the user IP lookup, and the sink's lines are parsed as JSON
 * keyed by their code. The test waits for codes 1407 and 1416, then checks the IP, the task's
 * uuid, the result and the compressed file log.
 */
package com.download.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.download.patch.DownloadUtils;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** A download's logs reach the registered sink, with the user's IP looked up at this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLogTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void aFinishedDownloadSendsItsResultAndFileLogToTheSink() throws Exception {
        File who = new File(engine.served, "who.json");
        // The cli value is the address the result log must carry as user_ip.
        Files.write(who.toPath(), "{\"dns\":[\"127.0.0.53\"],\"cli\":\"127.0.0.2\"}".getBytes(StandardCharsets.UTF_8));
        // The who.url property points the lookup at the served file; after() clears it again.
        System.setProperty("download.who.url", engine.url(who));
        ConfigHelper.setValue(SysConfigKey.IS_REPORT_ERROR_LOG, true);
        DownloadTask task = engine.task("com.example.game", engine.serve("game.apk", 100000));

        DownloadManager.getInstance().addDownloadTask(task);
        engine.awaitStatus(task, 4, 30000);

        File sink = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download_logs");
        Map<Integer, JSONObject> logs = new HashMap<>();
        // read runs before logs.containsKey, so both checks see the same freshly read map.
        assertTrue(engine.await(() -> read(sink, logs).containsKey(1407) && logs.containsKey(1416), 30000));
        JSONObject result = logs.get(1407);
        assertEquals("127.0.0.2", result.getString("user_ip"));
        assertEquals(task.getExtra("download_uuid"), result.getString("uuid"));
        assertEquals("success", result.getJSONObject("code_msg").getString("result"));
        // file_log is compressed; DownloadUtils.uncompress gives back the JSON array text.
        String fileLog = DownloadUtils.uncompress(logs.get(1416).getJSONObject("code_msg").getString("file_log"));
        assertTrue(new JSONArray(fileLog).getJSONObject(0).getJSONObject("subThreads").has("下载线程0 apk下载"));
    }

    private static Map<Integer, JSONObject> read(File sink, Map<Integer, JSONObject> logs) {
        try {
            for (String line : new String(Files.readAllBytes(sink.toPath()), StandardCharsets.UTF_8).split("[\r\n]+")) {
                if (!line.isEmpty()) {
                    JSONObject log = new JSONObject(line);
                    // A later line with the same code replaces the earlier one, so the map holds
                    // the newest log for each code.
                    logs.put(log.getInt("code"), log);
                }
            }
        } catch (Exception notYet) {
            // the sink has not written yet
        }
        return logs;
    }
}
