/*
 * Robolectric test of the retry of failed requests. It points both API hosts at a local port whose
 * server has been shut down and sends a request marked to be cached on failure. It then waits for
 * the failure callback to report code 0 and for one row to appear in the http_failure table. Next
 * it starts a live server on a new port, switches the main host to it and signals a network
 * change. The saved request must then reach that server with its url and params, and the table
 * must become empty.
 */
package app.retry;

import static com.framework.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.framework.manager.network.NetworkStatusManager;
import com.framework.net.ILoadPageEventListener;
import com.framework.providers.http.HttpRequestProvider;
import com.m4399.framework.TestApplication;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import framework.cache.db.CacheDatabase;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A request that could not reach the server is kept and sent again when the network changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FailureApiManagerTest {

    private static int savedFailures() {
        Cursor cursor = CacheDatabase.getInstance().syncQuery(CacheDatabase.getInstance().HTTP_FAILURE_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String base(MockWebServer server) {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    @Test
    public void aRequestThatCouldNotReachTheServerIsSentAgainWhenTheNetworkChanges() throws Exception {
        System.setProperty("framework.net.probe.host", "127.0.0.1");
        // Clearing the table first keeps the row counts below independent of earlier runs.
        CacheDatabase.getInstance().getWriteDb().delete("http_failure", null, null);
        MockWebServer gone = new MockWebServer();
        gone.start(InetAddress.getByName("127.0.0.1"), 0);
        TestApplication.HOSTS.main = base(gone);
        TestApplication.HOSTS.standby = base(gone);
        TestApplication.HOSTS.resetApiServerHost();
        // Shut down after its address is taken, so the port refuses connections and the request
        // cannot reach a server.
        gone.shutdown();

        HttpRequestProvider trace = new HttpRequestProvider() {
            @Override
            protected boolean isCacheFailureRequest() {
                // Opts this request into being saved when it fails.
                return true;
            }
        };
        trace.setUrl("trace.html");
        trace.setParams("action=startup");
        trace.setMethod(1);
        trace.setApiType(4);
        AtomicInteger failure = new AtomicInteger(-1);
        trace.loadData(new ILoadPageEventListener() {
            @Override
            public void onBefore() {
            }

            @Override
            public void onFailure(Throwable error, int code, String message, int errorCode, JSONObject result) {
                failure.set(code);
            }

            @Override
            public void onSuccess() {
            }
        });
        await(() -> failure.get() != -1);
        assertEquals(0, failure.get());
        await(() -> savedFailures() == 1);

        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(new MockResponse().setBody("{\"code\":100,\"message\":\"\",\"result\":{}}"));
        TestApplication.HOSTS.main = base(server);
        // Only the main host is switched; standby still points at the dead port.
        TestApplication.HOSTS.resetApiServerHost();
        NetworkStatusManager.onNetworkChanged();

        // takeRequest waits up to ten seconds and returns null on timeout, so getPath would then
        // throw a NullPointerException and fail the test.
        assertEquals("/trace.html?action=startup", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        await(() -> savedFailures() == 0);
        server.shutdown();
    }
}
