/*
 * Appends diagnostics for 302 responses to the per-thread log held in
 * HttpLogInterceptor.THREAD_LOGS. After the rest of the chain returns, it stores the connection's
 * remote address, port, local address and any proxy under "socketInfo", and the response headers
 * under "redirect". Both are JSON arrays, so successive redirects on one thread pile up in order.
 * The response itself is returned untouched and nothing is reported from here.
 */
package com.framework.net.okhttp3;

import com.framework.utils.JsonUtils;

import common.log.Logger2;

import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interceptor recording socket and header information of 302 redirects
 */
public class RedirectInfoInterceptor implements Interceptor {

    /**
     * If no log exists yet, a new one is stored so that later entries on this thread find it.
     */
    private JSONObject getOrCreateLog() {
        // Shares the per-thread log of HttpLogInterceptor
        JSONObject log = HttpLogInterceptor.THREAD_LOGS.get();
        if (log == null) {
            log = new JSONObject();
            HttpLogInterceptor.THREAD_LOGS.set(log);
        }
        return log;
    }

    private void logRedirect(Chain chain, Response response) {
        try {
            // Only code 302 is recorded; other redirect codes such as 301 or 307 are skipped.
            if(response != null && response.code() == 302) {
                JSONObject log = getOrCreateLog();
                // chain.connection() is null when this runs as an application interceptor. In that
                // case only the headers are logged.
                Connection connection = chain.connection();
                if(connection!= null) {
                    Socket socket = connection.socket();
                    if(socket!= null) {
                        String socketInfo = "address:" + socket.getInetAddress() +", port:" + socket.getPort() + ", localAddress:" + socket.getLocalSocketAddress();
                        Route route = connection.route();
                        if(route != null) {
                            Proxy proxy = route.proxy();
                            if (proxy != null) {
                                socketInfo += ", proxy:" + proxy;
                            }
                        }
                        JSONArray array = log.optJSONArray("socketInfo");
                        if(array == null) {
                            array = new JSONArray();
                            log.put("socketInfo", array);
                        }
                        array.put(socketInfo);
                    }
                }
                JSONArray array = log.optJSONArray("redirect");
                if(array == null) {
                    array = new JSONArray();
                    log.put("redirect", array);
                }
                array.put(headersToJson(response.headers()));
            }
        } catch (Throwable e) {
            // Failures while logging are swallowed, so the response is still returned.
            Logger2.e(e);
        }

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Exceptions from proceed propagate without any redirect logging.
        Response response = chain.proceed(chain.request());
        logRedirect(chain, response);
        return response;
    }

    private JSONObject headersToJson(Headers headers) {
        JSONObject json = new JSONObject();
        if (headers == null) {
            return json;
        }
        for (String name : headers.names()) {
            JsonUtils.putObject(name, headers.get(name), json);
        }
        return json;
    }
}
