package com.download.okhttp.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.framework.models.DnsType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** HTTP DNS at this machine, and the order in which DNS and hosts are switched. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void httpDnsIsAskedFirstAndTheSystemLookupTakesOverWhenItFails() throws Exception {
        File served = engine.serve("game.apk", 1048576);
        DownloadTask task = engine.task("com.example.game", served);
        // This extra turns HTTP DNS on for the task; the test expects that lookup to log a 404 and
        // the system lookup to find the local server.
        task.putExtra("download.open.http.dns", DnsType.TXDns.getValue());

        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 4, 30000);
        // The recorded server IP shows which lookup won; trim drops any whitespace stored around
        // the address.
        assertEquals("127.0.0.1", task.getExtra("download.server.ip", "").trim());
        boolean askedHttpDns = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The |= keeps the flag true once any line matches, so the number and order of log
            // lines do not matter.
            askedHttpDns |= item.msg.contains("dns type=1, 加载失败 code:404");
        }
        assertTrue(askedHttpDns);
    }

    @Test
    public void httpDnsTypesThenTheHttpsHostAreTriedBeforeGivingUp() throws Exception {
        DownloadTask task = engine.task("com.example.game", engine.serve("game.apk", 10));
        task.putExtra("download.task.change.host.dns", true);
        // Kept to check that the final, failed deploy puts the original URL back.
        String url = task.getDownloadUrl();
        HttpDnsResolver dns = new HttpDnsResolver(task, null);

        // Each successful deploy moves one step: TXDns first, then ALDns, then LocalDns together
        // with the HTTPS host kind.
        assertTrue(DnsKidnapTuner.deploy(dns, task));
        assertEquals(DnsType.TXDns.getValue(), (int) task.getExtra("download.open.http.dns"));
        assertTrue(DnsKidnapTuner.deploy(dns, task));
        assertEquals(DnsType.ALDns.getValue(), (int) task.getExtra("download.open.http.dns"));
        assertTrue(DnsKidnapTuner.deploy(dns, task));
        assertEquals(DnsType.LocalDns.getValue(), (int) task.getExtra("download.open.http.dns"));
        assertEquals(DnsKidnapTuner.HostKind.EnableHTTPS.getValue(), (int) task.getExtra("download.dns.kidnap.host.key"));
        // The HTTPS host kind rewrites the URL to an https mirror host with an eight-character
        // lowercase alphanumeric prefix, keeping the file path.
        assertTrue(task.getDownloadUrl(), task.getDownloadUrl().matches("https://[a-z0-9]{8}\\.mirror\\.example/files/game\\.apk"));

        assertTrue(DnsKidnapTuner.deploy(dns, task));
        assertTrue(DnsKidnapTuner.deploy(dns, task));
        // Two more switches still succeed, and the sixth call returns false because nothing is
        // left to try.
        assertFalse(DnsKidnapTuner.deploy(dns, task));
        assertEquals(url, task.getDownloadUrl());
    }
}
