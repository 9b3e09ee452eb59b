/*
 * Receives the outcome of one request started by ApiDataProvider.loadData and writes it back into
 * that provider's fields. On success it records where the data came from and refreshes stored
 * custom header values. Unless the data matched the cache, it then reads the code, sends non-100
 * codes through the dispatcher and the listener's onFailure, or updates paging and calls the
 * provider's parse methods, either directly or through a pair of async tasks. On failure it marks
 * loading finished and may record the request for retry or store a diagnostic report.
 */
package com.framework.providers;

import android.text.TextUtils;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.helpers.UrlHelper;
import com.framework.net.HttpResponseDataKind;
import com.framework.net.HttpResponseListener;
import com.framework.net.ILoadPageEventListener;
import com.framework.swapper.SwapperManager;
import com.framework.utils.AppContext;
import com.framework.utils.JsonUtils;
import com.framework.utils.LogFileWriter;
import com.framework.utils.TaskUtil;
import com.framework.utils.ThrowableUtils;

import app.retry.FailureApiManager;
import com.framework.models.MethodInvocation;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the request context so failures can be recorded and the async parse tasks can reach the
 * provider and the listener.
 */
class ApiResponseHandler extends HttpResponseListener {

    final ApiDataProvider provider;
    final int apiType;
    final ILoadPageEventListener listener;
    final String urlWithoutHost;
    final ConcurrentHashMap params;

    final int requestMethod;

    ApiResponseHandler(ApiDataProvider provider, int requestApiType, int apiType, ILoadPageEventListener listener, String urlWithoutHost, ConcurrentHashMap params, int requestMethod) {
        // requestApiType goes to HttpResponseListener; loadData passes the same value for both
        // type arguments.
        super(requestApiType);
        this.provider = provider;
        this.apiType = apiType;
        this.listener = listener;
        this.urlWithoutHost = urlWithoutHost;
        this.params = params;
        this.requestMethod = requestMethod;
    }

    @Override
    public void onFailure(Throwable error, int code, String errmempt, int countHost, Map<String, String> headers) {
        // Loading is marked finished so the next loadData can run; the listener gets no JSON for a
        // transport failure.
        provider.dataLoading = false;
        provider.dataLoaded = true;
        provider.responseHeaders = headers;
        if (listener != null) {
            listener.onFailure(error, code, errmempt, countHost, null);
        }
        if (provider.isCacheFailureRequest() && error != null) {
            // With a throwable present, code 0 saves the path with its query string, the method
            // and the type through FailureApiManager, while code 400 stores a readable report
            // instead.
            if (code == 0) {
                // 保存缓存失败接口
                FailureApiManager.getInstance().saveFailureApi(UrlHelper.getUrlWithQueryString(false, urlWithoutHost, params),
                        requestMethod, apiType);
            } else if (code == 400) {
                String errorLog = "接口请求失败了:\n";
                errorLog = errorLog + "请求地址=" + urlWithoutHost + "\n";
                errorLog = errorLog + "失败详细信息:\n";
                // The status and message are the provider's last parsed values, not values taken
                // from this failed response.
                errorLog = errorLog + "status=" + provider.apiResponseCode;
                errorLog = errorLog + "\n" + "responseString=" + provider.apiResponseMessage;
                if (getHeaders() == null) {
                    errorLog = errorLog + "\n" + "header=null";
                } else {
                    String[] headerStrs = getHeaders().toString().replace("{", "").replace("}", "").split(",");
                    for (String str : headerStrs) {
                        errorLog = errorLog + "\n" + str;
                    }
                    // The report is stored only when request headers exist, with each header entry
                    // on its own line.
                    ConfigHelper.setValue(SysConfigKey.HTTP_ERROR_HEADER, errorLog);
                }
            }
        }
    }


    @Override
    public void onFinish() {
        // Clears dataReloading, after which getStartKey returns the stored cursor again.
        provider.dataReloading = false;
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
    }

    /**
     * @return true:将返回解析执行,false:解析不会执行
     */
    @Override
    protected boolean onPreResponse(int status, Map<String, String> header, long apiType) {
        return provider.onPreResponse(status, header, apiType);
    }

    @Override
    public void onSuccess(JSONObject response, Map<String, String> headers, boolean disableCallback) {
        // dataEqualCache is the inverse of disableCallback; false is the equal-to-cache case that
        // returns before parsing below.
        provider.dataFrom = this.getResponseDataKind();
        provider.loadedCache = isLoadedCache();
        provider.dataEqualCache = !disableCallback;
        provider.responseHeaders = headers;

        // 自定义请求头更新
        if (headers != null && headers.size() > 0) {
            String customHeaderData = (String) ConfigHelper.getValue(SysConfigKey.CUSTOM_HEADER_DATA);
            JSONObject customHeaderJson = JsonUtils.parseJSONObjectFromString(customHeaderData);
            boolean changed = false;
            // Only names already stored are updated, and only with a non-empty, different value;
            // e.g. stored {token:""} plus response header token=abc becomes {token:"abc"}. The
            // store is written once, and only if something changed.
            if (customHeaderJson != null && customHeaderJson.length() > 0) {// 已经有值的情况,key值相同就做更新
                for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                    String key = headerEntry.getKey();
                    String value = headerEntry.getValue();
                    if (!TextUtils.isEmpty(value) && customHeaderJson.has(key)) {
                        String tempValue = JsonUtils.getString(key, customHeaderJson);
                        if (!value.equals(tempValue)) {
                            changed = true;
                            JsonUtils.putObject(key, value, customHeaderJson);
                        }
                    }
                }
            }
            if (changed) {
                ConfigHelper.setValue(SysConfigKey.CUSTOM_HEADER_DATA, customHeaderJson.toString());
            }
        }

        // Cache-sourced responses leave dataLoading set; only a network response ends the load
        // and, for dynamic APIs, supplies the server Date.
        if (getResponseDataKind() == HttpResponseDataKind.HttpRequest) {
            provider.dataLoading = false;
            provider.dataLoaded = true;

            if (SwapperManager.getInstance().getServerHostManager().isDynamicApi(apiType)) {
                provider.parseServerDate(headers);
            }
        }
        provider.onResponseSuccess();

        // 强制更新
        if (provider.isForceUpdateUI()) {
        } else {
            // Unless an update is forced, a response equal to the cache stops here so the page is
            // not redrawn.
            if (!disableCallback)
                return;// 数据与缓存相同不返回,以免更新页面
        }

        try {
            provider.apiResponseCode = JsonUtils.getInt(ApiDataProvider.CODE_KEY, response);
            // True only when a dispatcher is configured and claims this code.
            boolean dispatched = ApiDataProvider.dispatcher != null && ApiDataProvider.dispatcher.isDispatch(provider.apiResponseCode);
            if (provider.isAnyJsonResolvable() && !dispatched) {
                // Existing data is cleared when fresh network data replaces what came from cache,
                // or during a reload; a page loaded while data already exists, outside a reload,
                // keeps that data.
                boolean clear = (getReadCache() && getResponseDataKind() == HttpResponseDataKind.HttpRequest) || getReLoadData();
                if (clear) {
                    provider.clearAllData();
                }
                provider.responseContent = response;
                if (!provider.isEnableAsyncParseData()) {
                    provider.parseResponseData(provider.responseContent);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    return;
                }
                // dataLoading is raised again while the parse runs through TaskUtil;
                // SyncResultCallback clears it.
                provider.dataLoading = true;
                TaskUtil.onAsync(new AsyncParseCallable(this)).onMain(new SyncResultCallback(this));
                return;
            }
            JSONObject result = JsonUtils.getJSONObject(ApiDataProvider.RESULT_KEY, response);
            provider.apiResponseMessage = JsonUtils.getString(ApiDataProvider.MESSAGE_KEY, response);
            // Any code other than 100 is a failure; the body under result is still passed on.
            if (provider.apiResponseCode != 100) {
                // For code 799, when login-invalid alerts are on and logging is enabled, the
                // request and its headers are written to the debug log.
                if (provider.apiResponseCode == 799 && provider.isLoginInvalidAlert()
                        && SwapperManager.getInstance().getStartupConfig().isWriteLog()) {
                    // 记录接口内容，便于追踪原因
                    String errorLog = "接口请求失败了:\n";
                    errorLog = errorLog + "请求地址:" + urlWithoutHost + "\n";
                    errorLog = errorLog + "失败详细信息:\n";
                    errorLog = errorLog + "status=" + provider.apiResponseCode;
                    errorLog = errorLog + "\n" + "responseString=" + provider.apiResponseMessage;
                    if (getHeaders() == null) {
                        errorLog = errorLog + "\n" + "header=null";
                    } else {
                        errorLog = errorLog + "\n" + "header=" + getHeaders();
                    }
                    LogFileWriter.writeDebugLog(AppContext.getApplication(), errorLog);
                }

                // hurryCount becomes the listener's countHost: 0 only for a network response whose
                // kind code is 2, otherwise 1.
                int hurryCount = 0;
                HttpResponseDataKind responseDataKind = getResponseDataKind();
                switch (responseDataKind) {
                case HttpRequest:
                    switch (responseDataKind.getKindCode()) {
                    case 1:
                    default:
                        hurryCount = 1;
                        break;
                    case 2:
                        hurryCount = 0;
                        break;
                    }
                    break;
                default:
                    hurryCount = 1;
                    break;
                }
                if (dispatched && listener != null) {
                    // getDeclaredMethod finds onFailure only if the listener's own class declares
                    // it with exactly these parameter types; otherwise error stays null and the
                    // dispatcher gets none.
                    final Class[] parameterTypes = new Class[]{Throwable.class, int.class, String.class, int.class, JSONObject.class};
                    final Object[] params = new Object[]{null, provider.apiResponseCode, null, hurryCount, null};
                    MethodInvocation error = null;
                    try {
                        Method method = listener.getClass().getDeclaredMethod("onFailure", parameterTypes);
                        error = new MethodInvocation(method, listener, params);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    // 其他类型提示,提前处理
                    if (ApiDataProvider.dispatcher.dispatch(provider.apiResponseCode, provider, listener, result, error))
                        return;
                }
                // Reached when nothing was dispatched or the dispatcher returned false.
                if (listener != null) {
                    listener.onFailure(null, provider.apiResponseCode, provider.apiResponseMessage, hurryCount, result);
                }
                return;
            }
            // If more is present, haveMore becomes true only when it equals 1; startKey is the
            // cursor for the next page.
            if (result != null) {
                if (result.has(ApiDataProvider.MORE_KEY)) {
                    provider.haveMore = result.getInt(ApiDataProvider.MORE_KEY) == 1;
                }
                if (result.has(ApiDataProvider.START_KEY)) {
                    provider.startKey = result.getString(ApiDataProvider.START_KEY);
                }
            }
            boolean clear = (getReadCache() && getResponseDataKind() == HttpResponseDataKind.HttpRequest) || getReLoadData();
            if (clear) {
                provider.clearAllData();
            }
            provider.responseContent = result;
            if (!provider.isEnableAsyncParseData()) {
                provider.parseResponseData(provider.responseContent);
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }

            // Same async pattern, with SyncParseRunnable parsing on the main thread and clearing
            // dataLoading.
            provider.dataLoading = true;
            TaskUtil.onAsync(new AsyncParseRunnable(this)).onMain(new SyncParseRunnable(this));
        } catch (JSONException e) {
            // A malformed network body is reported as code -2 with count 1, a malformed cached
            // body is rethrown, and other kinds are ignored.
            switch (getResponseDataKind()) {
            case HttpRequest:
                if (listener != null) {
                    listener.onFailure(null, -2, null, 1, null);
                }
                break;
            case Cache:
                ThrowableUtils.throwActualException(e);
                break;
            default:
                break;
            }

        }
    }
}
