/*
 * Logs each request's URL, protocol and headers, and each response's code, message, elapsed time
 * and headers, through a DownloadLogger carried as a request tag. The request and response pass
 * through unchanged, and requests without that tag are not logged.
 */
package com.download.okhttp.interceptors;

import com.download.log.DownloadLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownloadLogger logger = request.tag(DownloadLogger.class);
        if (logger == null) {
            return chain.proceed(request);
        }

        Connection connection = chain.connection();
        // The chain only has a connection when this runs as a network interceptor; otherwise the
        // protocol text is empty.
        String protocolTxt = connection != null ? " " + connection.protocol() : "";

        logger.writeWithName("requestHeader",
                "Request \nurl={} \nprotocol={} \nHeader \n{}END Request\n",
                request.url(),
                protocolTxt,
                formatHeaders(request.headers())
        );

        long startTime = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // The failure is logged and then rethrown, so callers still get the original
            // exception.
            logger.write("HTTP FAILED: " + e);
            throw e;
        }

        // The elapsed time covers everything after this interceptor in the chain, up to the moment
        // the response returns here.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
        String messageTxt = response.message();

        logger.writeWithName(
                "responseHeader",
                "Response code={},message={},tookMs={}\nHeader\n{}END Response\n",
                response.code(),
                messageTxt,
                tookMs,
                formatHeaders(response.headers())
        );

        return response;
    }

    /**
     * Joins the headers as "name: value" lines, each ending in CRLF; with no headers the result is
     * an empty string.
     */
    private String formatHeaders(Headers headers) {
        String text = "";
        for (int i = 0; i < headers.size(); i++) {
            text += headers.name(i) + ": " + headers.value(i);
            text += "\r\n";
        }

        return text;
    }

}
