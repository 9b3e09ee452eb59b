/*
 * Lets a request's RequestOptions tag turn an exception from the rest of the chain into a
 * substitute response. Requests without the tag pass straight through. Otherwise each registered
 * HttpExceptionCallback is asked in list order, and the first that returns a non-empty string ends
 * the search: its text becomes a text/plain body. If no callback answers, the original exception
 * is rethrown unchanged.
 */
package com.framework.net.okhttp3;

import android.text.TextUtils;

import com.framework.providers.HttpExceptionCallback;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Http request exception callback: a callback may supply a substitute response body
 */
public class ExceptionCallbackInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestOptions options = request.tag(RequestOptions.class);
        if (options == null) {
            return chain.proceed(request);
        }
        try {
            return chain.proceed(chain.request());
        } catch (Exception e) {
            List<HttpExceptionCallback> handlers = options.getExceptionHandlers();
            if(handlers != null && handlers.size() > 0) {
                for (HttpExceptionCallback httpExceptionCallback : handlers) {
                    String hook = httpExceptionCallback.onPreException(e);
                    if (!TextUtils.isEmpty(hook)) {
                        // Status 100 lies outside 200..299, so OkHttp's isSuccessful() is false
                        // for this substitute response.
                        return new Response.Builder()
                                .request(request)
                                .protocol(Protocol.HTTP_1_1)
                                .code(100)
                                .message("")
                                .body(ResponseBody.create(MediaType.parse("text/plain"), hook))
                                .build();
                    }
                }
            }
            throw e;
        }

    }
}
