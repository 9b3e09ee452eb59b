package com.framework.net.okhttp3;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * Http request exception
 */
public class ResponseException extends IOException {
    /**
     * Http response result
     */
    private Response response;
    /**
     * Http header information map
     */
    private Map<String, String> headerMap;

    /**
     * The response is kept unread, so callers may still consume its body once.
     */
    public ResponseException(Response response) {
        this.response = response;
    }

    /**
     * Get the http header information map
     *
     * @return Http header information map
     */
    public Map<String, String> getHandlers() {
        // The map is reused across calls, so repeated calls overwrite the same entries.
        if (headerMap == null) {
            headerMap = new HashMap<String, String>();
        }
        if (response != null) {
            for (String name : response.headers().names()) {
                String value = "";
                List<String> values = response.headers().values(name);
                if (values != null) {
                    for (String v : values) {
                        // Multiple values are joined with a trailing space, e.g. values a and b
                        // give "a b ".
                        value += v + " ";
                    }
                }
                // Header names from OkHttp are distinct, so each name is put once per call.
                headerMap.put(name, value);
            }
        }
        return headerMap;
    }

    /**
     * Get http request result
     *
     * @return Http request result
     */
    public Response getResponse() {
        return response;
    }
}
