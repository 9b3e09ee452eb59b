package com.framework.swapper.interfaces;

import java.util.Map;

/**
 * User-Agent and common headers of the app's HTTP requests.
 */
public interface IHttpUserAgent {

    /** Headers sent with every API request; callers may add to the returned map. */
    Map<String, String> getHttpRequestHeader();

    /**
     * User-Agent for API requests; downloads use getDownloadRequestAgent.
     */
    String getHttpRequestAgent();

    String getDownloadRequestAgent();
}
