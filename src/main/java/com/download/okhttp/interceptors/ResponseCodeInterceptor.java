/*
 * Checks each response code after the rest of the chain has run, logging socket and failure
 * details through the DownloadLogger tag. Codes 412, 5xx, 407 and 301/302 go to
 * ResponseCodeHandler, and a 404 becomes ServerFileNotFoundException. The logger tag must be
 * present, because it is used without a null check.
 */
package com.download.okhttp.interceptors;

import com.download.DownloadTask;
import com.download.exception.ServerFileNotFoundException;
import com.download.log.DownloadLogger;
import com.download.okhttp.ResponseCodeHandler;
import com.download.okhttp.request.HeadRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ResponseCodeInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        DownloadLogger log = request.tag(DownloadLogger.class);
        DownloadTask task = (DownloadTask) request.tag();
        HeadRequest headRequest = request.tag(HeadRequest.class);

        Response.Builder logBuilder;

        Response response;
        try {
            // The response is rebuilt through its builder, so writeSocketInfo gets the builder
            // before the final response is built and passed on.
            logBuilder = chain.proceed(request).newBuilder();
            log.writeSocketInfo(chain, logBuilder);
            response = logBuilder.build();
        } catch (IOException e) {
            log.writeProcessFailure(chain, e);
            throw e;
        }

        if (!response.isSuccessful()) {
            log.writeFailureInfo(task, chain, response);
        }

        int code = response.code();
        // 412 is tested before the >=500 branch; codes with no branch, such as 200 or 403, are
        // returned unchanged.
        if (code == HttpURLConnection.HTTP_PRECON_FAILED) {
            log.onHttpCodeFailure(task, response, request, null);
            ResponseCodeHandler.onCode412(task, log);
        } else if (code >= 500) {
            log.onHttpCodeFailure(task, response, request, null);
            ResponseCodeHandler.onCode500(code, task);
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            // Only 404 throws here; the other handled codes return the response after their
            // handler runs.
            DownloadLogger.onFileNotFoundError(task, response);
            throw new ServerFileNotFoundException(request.url().toString());
        } else if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
            ResponseCodeHandler.onCode407(response, task);
        } else if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM) {
            ResponseCodeHandler.onCodeRedirect(task, code, headRequest);
        }

        return response;
    }

}
