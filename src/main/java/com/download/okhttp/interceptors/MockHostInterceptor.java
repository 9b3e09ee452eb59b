/*
 * Sends requests for selected hosts to a mock server by rewriting only the URL's host and port,
 * while scheme and path stay the same. Its settings live in static fields shared by every
 * instance, and when mockServer or matchHost is empty every request passes through unchanged.
 */
package com.download.okhttp.interceptors;

import android.text.TextUtils;

import common.log.Logger2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MockHostInterceptor implements Interceptor {

    public static String mockServer;

    public static int mockPort;

    public static String matchHost;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        String host = url.host();

        if (TextUtils.isEmpty(mockServer) || TextUtils.isEmpty(matchHost)) {
            return chain.proceed(request);
        }

        // This is a substring check on matchHost, so one value can cover several hosts; e.g.
        // "a.example,b.example" matches host b.example.
        if (!matchHost.contains(host)) {
            return chain.proceed(request);
        }

        //替换成我们模拟的服务器地址
        HttpUrl newUrl = url.newBuilder()
                .host(mockServer)
                .port(mockPort)
                .build();

        Logger2.d("mock url from %s to %s ", url, newUrl);
        return chain.proceed(request.newBuilder().url(newUrl).build());
    }

}
