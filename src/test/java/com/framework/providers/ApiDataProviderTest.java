/*
 * Drives ApiDataProvider subclasses and the OkHttp exception interceptor against two MockWebServer
 * instances on loopback, one registered as the main API host and one as the standby. setUp
 * registers a TestSupport.Hosts built from both base URLs and an "online" environment before every
 * test, and tearDown shuts both servers down. Each provider test queues responses, starts a load
 * with a Listener, and waits with await until the listener reports success or failure. It then
 * checks the listener, the provider's parsed state and what each server recorded.
 */
package com.framework.providers;

import static com.framework.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.framework.TestSupport;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.manager.cache.HttpCacheManager;
import com.framework.net.HttpResponseDataKind;
import com.framework.net.ILoadPageEventListener;
import com.framework.net.okhttp3.ExceptionCallbackInterceptor;
import com.framework.net.okhttp3.RequestOptions;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IServerHostManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.swapper.interfaces.defaults.DefaultStartupConfig;
import com.framework.utils.AppContext;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** API requests through ApiDataProvider and HttpRequestHelper, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiDataProviderTest {

    /**
     * Each test instance gets fresh servers. Responses queued with enqueue are handed out in
     * order, one per incoming request.
     */
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer standby = new MockWebServer();
    /**
     * Registered as IServerHostManager in setUp. Tests read isApiChanged from it and reset it
     * between cases.
     */
    private TestSupport.Hosts hosts;

    /** Loads "game.html" like the app's home and subscribe loaders, and keeps what it parsed. */
    static class GameProvider extends ApiDataProvider {
        /**
         * Returned from getApiType. The tests use 4 for plain loads and 1 for the cache test, and
         * hosts.isApiChanged(4) checks the host switch for type 4.
         */
        final int type;
        JSONObject parsed;
        /**
         * Counts calls to parseResponseData, so the cache test can tell whether an identical
         * network copy was parsed a second time.
         */
        int parseCount;

        GameProvider(int type) {
            this.type = type;
        }

        @Override
        protected int getApiType() {
            return type;
        }

        @Override
        protected void buildRequestParams(String url, Map params) {
            // Every request carries game=shanhai. It shows up as the query string ?game=shanhai in
            // the recorded path and inside the cache key.
            params.put("game", "shanhai");
        }

        @Override
        protected void parseResponseData(JSONObject json) {
            parsed = json;
            parseCount++;
        }

        @Override
        protected void clearAllData() {
            parsed = null;
        }

        @Override
        public boolean isEmpty() {
            // isEmpty follows parsed, so a load that failed or was cleared reads as empty.
            return parsed == null;
        }

        @Override
        public void loadData(ILoadPageEventListener listener) {
            loadData("game.html", 1, listener);
        }
    }

    static class Listener implements ILoadPageEventListener {
        int successes;
        /**
         * Boxed so that null means no failure has been reported yet; done() relies on that.
         */
        Integer failureCode;
        String failureMessage;

        @Override
        public void onBefore() {
        }

        @Override
        public void onFailure(Throwable error, int code, String message, int errorCode, JSONObject result) {
            failureCode = code;
            failureMessage = message;
        }

        @Override
        public void onSuccess() {
            successes++;
        }

        boolean done() {
            // This is the condition the tests poll with await: the load has ended, either way.
            return successes > 0 || failureCode != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        // Points the framework.net.probe.host property at loopback, where both mock servers
        // listen.
        System.setProperty("framework.net.probe.host", "127.0.0.1");
        // Port 0 lets the system pick a free port; base() reads it back from the server URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        standby.start(InetAddress.getByName("127.0.0.1"), 0);
        hosts = new TestSupport.Hosts(base(server), base(standby));
        SwapperManager.getInstance().register(IServerHostManager.class, hosts);
        SwapperManager.getInstance().register(IStartupConfig.class, new DefaultStartupConfig() {
            @Override
            public String getDefaultEnv() {
                return "online";
            }
        });
        ConfigHelper.setValue(SysConfigKey.HTTP_ENVIRONMENT, "online");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        standby.shutdown();
    }

    private static String base(MockWebServer s) {
        String url = s.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    private static MockResponse envelope(int code, String message, String result) {
        // The result text is inserted raw, so it must already be JSON, such as {} or an object
        // literal.
        return new MockResponse().setBody("{\"code\":" + code + ",\"message\":\"" + message + "\",\"result\":" + result + "}");
    }

    private static MockResponse page(int code) {
        // An HTML body with a matching status, for cases where a host answers with an error page
        // rather than an envelope.
        return new MockResponse().setResponseCode(code).setBody("<html><body>" + code + "</body></html>");
    }

    @Test
    public void resultOfASuccessfulEnvelopeIsParsed() throws Exception {
        // Code 100 is the envelope code these tests treat as success. The result object is what
        // reaches parseResponseData.
        server.enqueue(envelope(100, "ok", "{\"title\":\"天刀\"}"));
        GameProvider provider = new GameProvider(4);
        Listener listener = new Listener();

        provider.loadData(listener);
        await(listener::done);

        assertEquals(1, listener.successes);
        assertEquals("天刀", provider.parsed.getString("title"));
        // getApiResponseCode reports the envelope's code, not the HTTP status.
        assertEquals(100, provider.getApiResponseCode());
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/game.html?game=shanhai", request.getPath());
    }

    @Test
    public void theLauncherAreaIsSentAsAHeaderWhenTheAgentGivesNone() throws Exception {
        // The area is reset in finally so that later tests don't send the header.
        ConfigHelper.setValue(SysConfigKey.USER_LAUNCHER_AREA, "TH");
        try {
            server.enqueue(envelope(100, "", "{}"));
            Listener listener = new Listener();
            new GameProvider(4).loadData(listener);
            await(listener::done);
            assertEquals(1, listener.successes);
            // The value stored under USER_LAUNCHER_AREA arrives as the mareacode header.
            assertEquals("TH", server.takeRequest(1, TimeUnit.SECONDS).getHeader("mareacode"));
        } finally {
            ConfigHelper.setValue(SysConfigKey.USER_LAUNCHER_AREA, "");
        }
    }

    @Test
    public void otherEnvelopeCodesAndBodiesThatAreNotObjectsFail() {
        // A non-100 envelope code fails the load: the listener gets 101 and the envelope's
        // message, and nothing is parsed.
        server.enqueue(envelope(101, "手机号已预约", "{}"));
        // a 200 that is no JSON object is tried once on the standby host too
        server.enqueue(new MockResponse().setBody("[1,2]"));
        standby.enqueue(new MockResponse().setBody("[1,2]"));
        GameProvider provider = new GameProvider(4);
        Listener listener = new Listener();
        provider.loadData(listener);
        await(listener::done);
        assertEquals(Integer.valueOf(101), listener.failureCode);
        assertEquals("手机号已预约", listener.failureMessage);
        assertNull(provider.parsed);

        Listener second = new Listener();
        new GameProvider(4).loadData(second);
        await(second::done);
        // Neither host returned an object, so the listener gets -102 rather than an HTTP status.
        assertEquals(Integer.valueOf(-102), second.failureCode);
    }

    @Test
    public void aCachedCopyIsShownFirstAndAnIdenticalNetworkCopyIsNotParsedAgain() {
        // The same body is served twice, so the second load's network copy equals the cached one.
        String body = "{\"code\":100,\"message\":\"\",\"result\":{\"title\":\"cached\"}}";
        server.enqueue(new MockResponse().setBody(body));
        GameProvider first = new GameProvider(1);
        Listener firstListener = new Listener();
        first.loadData(firstListener);
        await(firstListener::done);
        // The parameters are folded into the file name of the cache key: game.html with
        // game=shanhai becomes /game-game-shanhai.html. Waiting for that key makes sure the first
        // response was stored before the second load starts.
        String key = server.url("/game-game-shanhai.html").toString();
        await(() -> HttpCacheManager.getInstance().isHaveCache(key));

        // The 300 ms body delay lets the second provider show the cached copy before the network
        // copy arrives.
        server.enqueue(new MockResponse().setBody(body).setBodyDelay(300, TimeUnit.MILLISECONDS));
        GameProvider second = new GameProvider(1);
        Listener secondListener = new Listener();
        second.loadData(secondListener);
        // Once isDataEqualCache is true, the network copy has been compared with the cached one.
        // The asserts then expect a single parse, from the cache, one success, and the data source
        // marked HttpRequest.
        await(second::isDataEqualCache);

        assertEquals(2, server.getRequestCount());
        assertTrue(second.isLoadedCache());
        assertEquals(1, second.parseCount);
        assertEquals(1, secondListener.successes);
        assertEquals(HttpResponseDataKind.HttpRequest, second.getDataFrom());
    }

    @Test
    public void aFailedRequestIsSentAgainToTheStandbyHostButNotOnA404() throws Exception {
        // With one retry per host, the failing main host gets two requests before the standby is
        // tried.
        ConfigHelper.setValue(SysConfigKey.HTTP_RETRY_COUNT_HOST, 1);
        server.enqueue(page(500));
        server.enqueue(page(500));
        standby.enqueue(envelope(100, "ok", "{\"title\":\"standby\"}"));
        GameProvider provider = new GameProvider(4);
        Listener listener = new Listener();
        provider.loadData(listener);
        await(listener::done);

        assertEquals(1, listener.successes);
        assertEquals("standby", provider.parsed.getString("title"));
        assertEquals(2, server.getRequestCount());
        assertEquals("/game.html?game=shanhai", standby.takeRequest(1, TimeUnit.SECONDS).getPath());
        // A success on the standby marks type 4 as switched in hosts.
        assertTrue(hosts.isApiChanged(4));

        // Back to the main host, so the 404 case starts from server again.
        hosts.resetApiServerHost();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        Listener notFound = new Listener();
        new GameProvider(4).loadData(notFound);
        await(notFound::done);
        assertEquals(Integer.valueOf(404), notFound.failureCode);
        // The standby count is still 1, so a 404 does not move the request to the standby, and
        // type 4 is not marked switched.
        assertEquals(1, standby.getRequestCount());
        assertFalse(hosts.isApiChanged(4));

        // both hosts answer errors with a page: the retries close each one and the caller hears the last code
        server.enqueue(page(503));
        server.enqueue(page(503));
        standby.enqueue(page(502));
        standby.enqueue(page(502));
        Listener bothFail = new Listener();
        new GameProvider(4).loadData(bothFail);
        await(bothFail::done);
        // Two 503s come from server and then two 502s from standby. The standby count goes from 1
        // to 3, and the listener gets 502, the last code.
        assertEquals(Integer.valueOf(502), bothFail.failureCode);
        assertEquals(3, standby.getRequestCount());
        // Restores the retry count for the tests that follow.
        ConfigHelper.setValue(SysConfigKey.HTTP_RETRY_COUNT_HOST, 3);
    }

    @Test
    public void aRequestThatFailsGetsTheTextOfItsExceptionCallback() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the call fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        RequestOptions options = new RequestOptions();
        // The asserts expect the callback's text to stand in for the failure, as a response with
        // code 100 and that text as its body.
        options.setExceptionHandlers(Collections.<HttpExceptionCallback>singletonList(new HttpExceptionCallback() {
            @Override
            public String onPreException(Exception exception) {
                return "{\"code\":100}";
            }
        }));
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ExceptionCallbackInterceptor()).build();
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/game.html")
                .tag(RequestOptions.class, options).build();

        Response response = client.newCall(request).execute();

        assertEquals(100, response.code());
        assertEquals("{\"code\":100}", response.body().string());
    }
}
