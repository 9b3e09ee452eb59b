/*
 * Sends HTTP requests through the inherited doRequestWithAgent and adapts its response handlers to
 * an HttpResponseListener. request can first serve cached JSON through loadCache; doRequest2 then
 * fetches from the network, saves good responses back to the cache, and tells the listener whether
 * the new body differs from what was already shown. On a failure, doRequest2 may switch the API
 * host once and resend through request; otherwise it maps the error to a status code and reports a
 * final failure. The requestText variants use a plain-text handler with no cache and no host
 * switching. Bad responses and JSON failures are reported as monitoring events through the stat
 * event hook.
 */
package com.framework.net;

import android.os.Bundle;
import android.text.TextUtils;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.manager.cache.HttpCacheManager;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IServerHostManager;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.utils.JsonUtils;
import com.framework.utils.NetUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

import common.log.Logger2;

/**
 * 封装的 HTTP 网络请求类，支持读取本地缓存以及请求失败后切换域名重试。
 */
public class HttpRequestHelper extends BaseHttpRequestHelper {
    /**
     * Created lazily, with creation and reads both done under the class lock, so concurrent
     * callers share one instance.
     */
    private static HttpRequestHelper instance;
    public static HttpRequestHelper getInstance() {
        synchronized (HttpRequestHelper.class) {
            if (instance == null) {
                instance = new HttpRequestHelper();
            }
            return instance;
        }
    }

    @Override
    protected void initHttpClient() {
        // Only the inherited default; doRequest2 passes the listener's own maxRetry, and the
        // second requestText passes its maxRetry argument.
        mMaxRetry = 3;
    }

    public IHandle request(String url, Map<String, Object> parameters, int requestMethod, final HttpResponseListener listener) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Illegal URL,should not be empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal HttpResponseListener,should not be null");
        }

        // The StringBuilder is shared with doRequest2, so any cached text that loadCache appends
        // becomes the baseline for judging whether the network data changed.
        if (listener.getReadCache()) {

            String key = listener.getHttpCacheKey();
            StringBuilder sb = new StringBuilder();
            loadCache(key, sb, listener);
            return doRequest2(url, parameters, requestMethod, key, sb, listener);
        }
        // With no cache key and no buffer there is nothing to compare against, so onSuccess always
        // reports the data as new.
        return doRequest2(url, parameters, requestMethod, null, null, listener);
    }

    /**
     * 使用自定义的Agent发起请求
     */
    public IHandle requestText(String url, Map<String, Object> parameters, int requestMethod, final HttpResponseListener listener) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Illegal URL,should not be empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal HttpResponseListener,should not be null");
        }
        // Success always marks the data as an HttpRequest with kind code 1 and tells the listener
        // to refresh, since no cache is involved.
        PlainTextResponseHandler handler = new PlainTextResponseHandler() {
            @Override
            public void onFinish() {
                listener.onFinish();
            }

            @Override
            protected void onSuccess(int statusCode, Map<String, String> headers, JSONObject response) {
                HttpResponseDataKind kind = HttpResponseDataKind.HttpRequest;
                kind.setKindCode(1);
                listener.setResponseDataKind(kind);
                listener.onSuccess(response, headers, true);
            }

            @Override
            protected void onFailure(int status, Map<String, String> headers, String responseString, Throwable error) {
                // Uses the same -101 status that doRequest2 uses for an unverified SSL peer; no
                // other error type is remapped here.
                if (error instanceof SSLPeerUnverifiedException) {
                    status = -101;
                }
                Logger2.e("status = %d", status);
                Logger2.e("responseString = %s", " null");
                Logger2.e("error = %s", error);
                Logger2.e("headers = null");
                String log = "接口请求失败了:\n请求地址:" + url + "\n";
                log += "请求IP:" + NetUtils.getInetAddressByUrl(url) + "\n";
                log += "失败详细信息:\n";
                log += "status=" + status;
                log += "\nresponseString= null";
                log += "\nerror=" + error;
                if (headers == null) {
                    log += "\nheader=" + headers;
                } else {
                    log += "\nheader=" + headers.toString();
                }
                Logger2.tag("HttpRequestHelper").d(log);

                // Always reports a final failure (kind 1) with no host switch and no result
                // string.
                listener.onFailure(error, status, null, 1, headers);

            }

            @Override
            public boolean onPreResponse(int status, Map<String, String> headers, long totalLength) {
                return listener.onPreResponse(status, headers, totalLength);
            }
        };



        // No retry count is passed here, unlike the other overload and doRequest2.
        return doRequestWithAgent(requestMethod, url, parameters, handler, listener.getHeaders(), true, listener.getApiType());
    }



    /**
     * 从本地读取JSON格式的 上次request请求 事件返回的数据并构造成 JSONObject以作为数据返回
     */
    private void loadCache(final String cacheKey, final StringBuilder sb, final HttpResponseListener listener) {

        // The cache is consulted only while nothing has been delivered yet, that is, while the
        // kind is still NoData.
        if (listener.getResponseDataKind() == HttpResponseDataKind.NoData) {
            HttpCacheManager.getInstance().syncGetJsonCache(cacheKey, new HttpCacheManager.IGetCacheCallback() {
                @Override
                public void onCache(String key, JSONObject json, String data) {
                    if (json == null) {
                        return;
                    }
                    // Checked again inside the callback: if the network response has already set
                    // the kind, the cached copy is dropped so it cannot overwrite fresher data.
                    if (listener.getResponseDataKind() != HttpResponseDataKind.NoData) {
                        return;
                    }

                    // Marking the kind as Cache makes a later network success report kind code 2,
                    // and makes a later failure skip the final-failure flag.
                    listener.setIsLoadedCache(true);
                    listener.setResponseDataKind(HttpResponseDataKind.Cache);
                    // The raw cached text is kept so doRequest2 can compare it with the network
                    // body character for character.
                    sb.append(data);
                    // An exception thrown by the listener while handling cached data is printed
                    // and swallowed, so the network request still goes ahead.
                    try {
                        listener.onSuccess(json, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Builds the JSON handler that carries the cache, compare, retry and failure-mapping logic,
     * then starts the request with the listener's headers, retry count and API type.
     */
    private IHandle doRequest2(final String url, final Map<String, Object> parameters, int requestMethod, final String httpCacheKey, final StringBuilder cacheData, final HttpResponseListener listener) {
        JsonResponseHandler handler = new JsonResponseHandler() {

            @Override
            public void onFinish() {
                listener.onFinish();
            }

            @Override
            public boolean onPreResponse(int status, Map<String, String> headers, long totalLength) {
                return listener.onPreResponse(status, headers, totalLength);
            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                listener.onProgress(currentBytes, totalBytes);
            }

            @Override
            public void onSuccess(int status, Map<String, String> headers, JSONObject response) {
                // Kind code 1 means the network data is the first data shown; code 2 means cached
                // data was shown earlier, e.g. a Cache kind becomes HttpRequest with code 2.
                HttpResponseDataKind kind = listener.getResponseDataKind();
                HttpResponseDataKind finalKind = HttpResponseDataKind.HttpRequest;
                finalKind.setKindCode(1);

                if (kind == HttpResponseDataKind.NoData) {
                    finalKind.setKindCode(1);
                } else if (kind == HttpResponseDataKind.Cache) {
                    finalKind.setKindCode(2);
                }
                listener.setResponseDataKind(finalKind);

                // The inherited raw response text is what gets cached and compared, not the parsed
                // JSONObject.
                String data = mResponseContent;
                boolean notifyViewData = true;
                if (listener.getReadCache()) {

                    // Saved only when code is 100 and result is a non-empty object:
                    // {"code":100,"result":{}} is not cached, and neither is code 200 with data.
                    int errorCode = JsonUtils.getInt("code", response);
                    JSONObject resultJSON = JsonUtils.getJSONObject("result", response);
                    boolean empty = resultJSON == null || resultJSON.length() == 0;
                    if (!empty && errorCode == 100) {
                        HttpCacheManager.getInstance().asyncSaveCache(httpCacheKey, data);
                    }
                }

                String cacheString = cacheData == null ? null : cacheData.toString();
                // notifyViewData is false only when the cached text exactly equals the new body;
                // e.g. cache "abc" and body "abc" give false, while cache "abc" and body "abd"
                // give true.
                if (cacheString == null || "".equals(cacheString) || cacheString.length() != data.length() || !cacheString.equals(data)) {
                    notifyViewData = true;
                } else {
                    notifyViewData = false;
                }
                if (listener.getReadCache()) {
                    if (!notifyViewData) {
                        Logger2.v("缓存数据与网络数据一样");
                    } else {
                        Logger2.v("缓存数据与网络数据不一样");
                    }
                }
                // The listener is always called; the flag only tells it whether the view needs
                // refreshing.
                listener.onSuccess(response, headers, notifyViewData);
                // A body that lacks any one of code, result or message is reported as an abnormal
                // response.
                if (!response.has("code") || !response.has("result") ||
                        !response.has("message")) {
                    reportRequestMonitor(url, status, headers, data);
                }
            }

            @Override
            public void onFailure(int status, Map<String, String> headers, String responseString, Throwable error) {
                // Falls back to the request headers in the log when the response has none.
                logRequestFailure(url, status, headers == null ? listener.getHeaders() : headers, responseString, error);
                //切换服务器域名重新请求
                final IServerHostManager manager = SwapperManager.getInstance().getServerHostManager();
                String httpEnvironment = (String) ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT);
                boolean isEnableChangeURL = manager.isCouldChangeApi(listener.getApiType());
                // A host switch needs all three conditions: the network is available, the host
                // manager allows it for this API type, and the environment is "online".
                isEnableChangeURL = NetworkStatusManager.checkIsAvalible() && isEnableChangeURL && "online".equals(httpEnvironment);

                //有响应头且状态码在 201~399 之间或为 404 时不切换域名
                boolean is_during_request_failed = true;
                // Headers with status 201–399 or 404 mean the server answered, so the host is
                // kept. For example, 302 or 404 with headers means no switch, while 500, a 200
                // parse failure, or null headers count as a failed request.
                if (headers != null && status > 200 && (status < 400 || status == 404)) {
                    is_during_request_failed = false;
                }
                //网络不可用时不切换host请求
                //只有线上环境才重新请求，否则上报错误回调即可
                //限制失败重试
                if (isEnableChangeURL && is_during_request_failed && !listener.isAPIHostChanged()) {
                    listener.setHostChange(true);
                    String newURL = manager.changeApiHost(url, listener.getApiType());
                    // The resend goes back through request, and the early return means this failed
                    // attempt never calls onFailure.
                    request(newURL, parameters, requestMethod, listener);
                    Logger2.d("切换域名后重试:\n请求地址:%s\n", newURL);
                    listener.notifyAPIHostChanged(newURL);
                    return;
                } else {
                    listener.setHostChange(false);
                }

                //已从缓存返回过数据时不需要回调最终失败
                boolean needCallFinalFailureIfException = true;

                // The final-failure flag is cleared when cached data was already shown, or when
                // the kind is HttpRequest and the API type is 1 or 3; otherwise it stays set.
                switch (listener.getResponseDataKind()) {
                    case Cache:
                        needCallFinalFailureIfException = false;
                        break;
                    case HttpRequest:
                        final int apiType = listener.getApiType();
                        if (apiType == 1 || apiType == 3) {

                            needCallFinalFailureIfException = false;
                        } else {
                            needCallFinalFailureIfException = true;
                        }
                        break;
                    default:
                        needCallFinalFailureIfException = true;
                }
                // Known exception types replace the status with a fixed negative code from -101 to
                // -105; any other error keeps the original status.
                if (error != null) {
                    if (error instanceof SSLPeerUnverifiedException) {
                        status = -101;
                    } else if (error instanceof JSONException) {
                        status = -102;
                    } else if (error instanceof SocketTimeoutException) {
                        status = -103;
                    } else if (error instanceof HttpHostConnectException) {
                        status = -104;
                    } else if (error instanceof OutOfMemoryError) {
                        status = -105;
                    }
                }

                // The fourth argument is 1 for a final failure and 0 when earlier data makes the
                // failure non-final.
                listener.onFailure(error, status, null, needCallFinalFailureIfException ? 1 : 0, headers);
            }
        };
        // Passes along whether this attempt already follows a host switch.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_change_host", listener.isAPIHostChanged());

        return doRequestWithAgent(requestMethod, url, parameters, handler, listener.getHeaders(), true, listener.getMaxRetry(), listener.getApiType(), bundle);
    }

    /**
     * 使用自定义的Agent发起请求，可指定最大重试次数
     */
    public IHandle requestText(String url, Map<String, Object> parameters, int requestMethod, final HttpResponseListener listener, int maxRetry) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Illegal URL,should not be empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal HttpResponseListener,should not be null");
        }
        PlainTextResponseHandler handler = new PlainTextResponseHandler() {
            @Override
            public void onFinish() {
                listener.onFinish();
            }

            @Override
            protected void onSuccess(int statusCode, Map<String, String> headers, JSONObject response) {
                HttpResponseDataKind kind = HttpResponseDataKind.HttpRequest;
                kind.setKindCode(1);
                listener.setResponseDataKind(kind);
                listener.onSuccess(response, headers, true);
            }

            @Override
            protected void onFailure(int status, Map<String, String> headers, String responseString, Throwable error) {
                if (error instanceof SSLPeerUnverifiedException) {
                    status = -101;
                }
                Logger2.e("status = %d", status);
                Logger2.e("responseString = %s", " null");
                Logger2.e("error = %s", error);
                Logger2.e("headers = null");
                String log = "接口请求失败了:\n请求地址:" + url + "\n";
                log += "请求IP:" + NetUtils.getInetAddressByUrl(url) + "\n";
                log += "失败详细信息:\n";
                log += "status=" + status;
                log += "\nresponseString= null";
                log += "\nerror=" + error;
                if (headers == null) {
                    log += "\nheader=" + headers;
                } else {
                    log += "\nheader=" + headers.toString();
                }
                Logger2.tag("HttpRequestHelper").d(log);

                listener.onFailure(error, status, null, 1, headers);

            }

            @Override
            public boolean onPreResponse(int status, Map<String, String> headers, long totalLength) {
                return listener.onPreResponse(status, headers, totalLength);
            }
        };



        // Same as the other requestText, except that the caller's maxRetry is handed to the
        // request.
        return doRequestWithAgent(requestMethod, url, parameters, handler, listener.getHeaders(), true, maxRetry, listener.getApiType());
    }


    /**
     * Builds one multi-line log entry with one line per response header.
     */
    private void logRequestFailure(String url, int status, Map<String, String> headers, String responseString, Throwable error) {
        String log = "接口请求失败了:\n请求地址:" + url + "\n";
        log += "失败详细信息:\n";
        log += "status=" + status;
        log += "\nresponseString=" + responseString;
        log += "\nerror=" + error;
        if (headers == null) {
            log += "\nheader=" + headers;
        } else {
            for (String key : headers.keySet()) {
                log += "\nResponseDeader= " + key + ":" + headers.get(key);
            }
        }
        Logger2.d(log);
        // Only JSON parse failures are also sent to the monitor from here.
        if (error instanceof JSONException) {
            reportRequestMonitor(url, status, headers, responseString);
        }
    }

    /**
     * Flattens url, status, response headers and body into one JSON object and logs it as a
     * http_api_request_monitor event with code 2. Any Throwable is caught, so a reporting failure
     * cannot break the response callback.
     */
    @SuppressWarnings("unchecked")
    private void reportRequestMonitor(String url, int status, Map<String, String> headers, String responseString) {
        try {
            IStatEvent statEvent = SwapperManager.getInstance().getStatEvent();
            if (statEvent != null) {
                JSONObject httpLog = new JSONObject();
                JsonUtils.putObject("url", url, httpLog);
                JsonUtils.putObject("statusCode", status, httpLog);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        JsonUtils.putObject(entry.getKey(), entry.getValue(), httpLog);
                    }
                }
                JsonUtils.putObject("responseString", responseString, httpLog);

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("http_log", httpLog);
                data.put("code", 2);
                statEvent.onEventLog("http_api_request_monitor", data, true);
            }
        } catch (Throwable e) {
            Logger2.e(e);
        }
    }
}
