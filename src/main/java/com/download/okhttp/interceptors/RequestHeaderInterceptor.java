/*
 * Adds download headers to each request from the DownloadTask stored as its untyped tag: charset,
 * Connection close for HEAD, auth token, If-Match, User-Agent and a one-shot epol value. The task
 * tag must be present, because it is used without a null check.
 */
package com.download.okhttp.interceptors;

import android.text.TextUtils;

import com.download.DownloadTask;
import com.framework.swapper.SwapperManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownloadTask task = (DownloadTask) request.tag();

        Request.Builder builder = request.newBuilder();

        // addHeader appends rather than replaces, so a header the request already had keeps its
        // earlier value next to this one.
        builder.addHeader("Accept-Charset", "UTF-8");

        if ("HEAD".equals(request.method())) {
            builder.addHeader("Connection", "close"); //此处关闭了连接，后面要更换连接方式时要注意
        }

        String authToken = (String) task.getExtra("extra.download.auth");
        if (!TextUtils.isEmpty(authToken)) {
            builder.addHeader("Auth-Token", authToken);
        }

        String headerEtag = task.getHeaderETag();
        // If-Match is sent only on a HEAD request with a stored ETag; on every other request any
        // If-Match is removed.
        if (!TextUtils.isEmpty(headerEtag) && "HEAD".equals(request.method())) {
            builder.addHeader("If-Match", headerEtag);
        } else {
            builder.removeHeader("If-Match");
        }

        //设置UA
        String useAgent = SwapperManager.getInstance().getHttpAgent().getHttpRequestAgent();
        if (!TextUtils.isEmpty(useAgent)) {
            builder.addHeader("User-Agent", useAgent);
        }

        addEpolHeader(builder, task);

        return chain.proceed(builder.build());
    }

    /**
     * The extra is cleared once it has been added, so only the next request through here carries
     * the epol header.
     */
    private void addEpolHeader(Request.Builder builder, DownloadTask task) {
        if (builder == null || task == null) {
            return;
        }

        String value = (String) task.getExtra("download.test.head.key");
        if (!TextUtils.isEmpty(value)) {
            builder.addHeader("epol", value);
            task.putExtra("download.test.head.key", "");
        }
    }

}
