/*
 * Holds the state for one logical request plus its callbacks; HttpRequestHelper reads and changes
 * this state. The state covers the API type, headers, cache key and cache flag, retry count, and
 * which kind of data has been delivered so far. responseDataKind starts as NoData and moves to
 * Cache or HttpRequest as data arrives. apiHostChanged records whether a host switch was already
 * tried, so the same instance is reused when the request is resent to a new host. Subclasses
 * implement the abstract callbacks; the last onSuccess argument receives whether the data differs
 * from what was shown before.
 */
package com.framework.net;

import android.text.TextUtils;

import com.framework.providers.HttpExceptionCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求数据时的回调监听器
 */
public abstract class HttpResponseListener {

    /**
     * Fixed at construction. The host manager uses it to decide on switching, type 3 adds the
     * mauth value to the cache key, and types 1 and 3 change the final-failure flag.
     */
    private final int apiType;

    private boolean cacheLoaded;
    private boolean apiHostChanged;
    private ServerAPIHostChangedListener apiHostChangedListener;

    //===========  请求 URL ================//

    private String url;
    private Map<String, String> headers;

    //===========  HttpCache key ================//
    private String httpCacheKey;
    private String uniqueKey;
    /**
     * Default retry count that doRequest2 hands to the request.
     */
    private int maxRetry = 3;
    private List<HttpExceptionCallback> exceptionHandlers;
    //===========  是否读取本地缓存 ================//
    private boolean readCache;

    /**
     * Never null: it starts as NoData, and the setter ignores null.
     */
    private HttpResponseDataKind responseDataKind;
    private boolean reloadData;

    /**
     * @param apiType      API 类型
     */

    public HttpResponseListener(int apiType) {
        this.apiType = apiType;
        apiHostChanged = false;
        responseDataKind = HttpResponseDataKind.NoData;
    }

    /**
     * The map is created on first use; a repeated key replaces the earlier value.
     */
    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    /**
     * Only for API type 3 with a non-empty mauth header, it appends "&uniqueKey=<value>" to the
     * cache key. For example, key "list" with mauth "abc" becomes "list&uniqueKey=abc". Headers
     * and the cache key must be set before calling this, and each call appends again.
     */
    public void generateHttpCacheUniqueKey() {
        uniqueKey = null;
        if (apiType == 3) {
            if (headers == null) {
                return;
            }
            String auth = headers.get("mauth");
            if (!TextUtils.isEmpty(auth)) {
                uniqueKey = "&uniqueKey=" + auth;
            }
            if (!TextUtils.isEmpty(uniqueKey)) {
                httpCacheKey += uniqueKey;
            }
        }
    }

    public int getApiType() {
        return apiType;
    }


    public List<HttpExceptionCallback> getExceptionHandlers() {
        return exceptionHandlers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHttpCacheKey() {
        return httpCacheKey;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public boolean getReLoadData() {
        return reloadData;
    }

    public boolean getReadCache() {
        return readCache;
    }

    public HttpResponseDataKind getResponseDataKind() {
        return responseDataKind;
    }


    public String getUrl() {
        return url;
    }

    /**
     * Accepts every response by default; both request handlers forward their onPreResponse here.
     */
    protected boolean onPreResponse(int status, Map<String, String> headers, long totalLength) {
        return true;
    }

    /**
     * 请求结束时回调
     */
    public abstract void onFinish();

    public abstract void onProgress(long currentBytes, long totalBytes);

    /**
     * 请求最终失败时回调
     *
     * @param error            {@link Throwable} error
     * @param status           http response status code
     * @param resultString     request result string data
     */
    public abstract void onFailure(final Throwable error, final int status, final String resultString, final int showDataKind, final Map<String, String> responseHeaders);

    /**
     * 包含从网络获取到数据直接回调的情况和从缓存获取到数据后回调的情况
     *
     * @param rootData         {@link JSONObject} result
     */
    public abstract void onSuccess(final JSONObject rootData, final Map<String, String> responseHeaders, boolean databaseUpgraded);

    public boolean isAPIHostChanged() {
        return apiHostChanged;
    }

    /**
     * 是否已从缓存加载数据
     */
    public boolean isLoadedCache() {
        return cacheLoaded;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public void notifyAPIHostChanged(String new_host) {
        if (apiHostChangedListener == null) return;
        apiHostChangedListener.notifyAPIHostChanged(new_host);
    }

    public void setAPIHostChangedListener(ServerAPIHostChangedListener listner) {
        this.apiHostChangedListener = listner;
    }


    public void setExceptionHandlers(List<HttpExceptionCallback> exceptionHandlers) {
        this.exceptionHandlers = exceptionHandlers;
    }

    public void setHostChange(boolean apiHostChanged) {
        this.apiHostChanged = apiHostChanged;
    }

    /**
     * 动态设置httpcachekey
     */
    public void setHttpCacheKey(String httpCacheKey) {
        this.httpCacheKey = httpCacheKey;
    }

    public void setIsLoadedCache(boolean isLoadedCache) {
        this.cacheLoaded = isLoadedCache;
    }

    public void setMaxRetry(int retry) {
        maxRetry = retry;
    }

    public void setReLoadData(boolean reloadData) {
        this.reloadData = reloadData;
    }


    /**
     * 如果要开启缓存功能，请调用setReadCache(true);
     * <p>
     * 若不调用默认为false,在设置为true后系统将会从缓存中读取HttpCacheKey的数据，当URL请求到数据后系统会将最新得到的数据写入到缓存中。
     */
    public void setReadCache(boolean b) {
        this.readCache = b;

    }

    /**
     * A null argument leaves the current kind unchanged.
     */
    public void setResponseDataKind(HttpResponseDataKind responseDataKind) {
        if (responseDataKind == null) {
            return;
        }
        this.responseDataKind = responseDataKind;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Merges the given headers into this request's headers, with incoming values replacing
     * existing keys; a null or empty map is ignored.
     */
    public void addHeader(Map<String, String> header) {
        if (header != null && !header.isEmpty()) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.putAll(header);
        }
    }

}
