/*
 * Builds a per-thread JSON log for each request and reports it as a stat event only when the call
 * fails. intercept fills the log before proceeding. On failure it adds the DNS type, server IP,
 * response details and stack trace, then rethrows. The log lives in the public THREAD_LOGS, so
 * RedirectInfoInterceptor appends to the same object when it runs on the same thread.
 */
package com.framework.net.okhttp3;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.models.DnsResult;
import com.framework.net.NetworkCheckHandler;
import com.framework.net.SwitchableDns;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.utils.JsonUtils;
import com.framework.utils.ThrowableUtils;

import common.log.Logger2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http log interceptor
 */
public class HttpLogInterceptor implements Interceptor {

    /**
     * Store log information
     */
    public static final ThreadLocal<JSONObject> THREAD_LOGS = new ThreadLocal<>();

    /**
     * Creates the log lazily and stores it, so later calls on this thread reuse the object until
     * intercept's finally removes it.
     */
    private JSONObject getOrCreateLog() {
        JSONObject log = THREAD_LOGS.get();
        if (log == null) {
            log = new JSONObject();
            THREAD_LOGS.set(log);
        }
        return log;
    }

    /**
     * Any failure while building the entry, such as a JSONException, is logged and swallowed, so
     * logging never stops the request.
     */
    private void logRequest(Chain chain) {
        try {
            Request request = chain.request();
            JSONObject log = getOrCreateLog();
            log.put("udid", ConfigHelper.getValue(SysConfigKey.APP_UDID));
            log.put("url", request.url());
            log.put("log_time", System.currentTimeMillis());
            RequestOptions requestOptions = request.tag(RequestOptions.class);
            if (requestOptions != null) {
                log.put("supportHttpDns", requestOptions.isSupportHttpDns());
                log.put("apiType", requestOptions.getApiType());
            }
            log.put("requestHeader", headersToJson(request.headers()));
        } catch (Throwable e) {
            Logger2.e(e);
        }

    }

    /**
     * Skips reporting when there is no network, or when the throwable's exact class is one of the
     * three listed. Comparing with == rather than instanceof means subclasses of these types are
     * still reported.
     */
    private void logFailure(Chain chain, Throwable throwable) {
        try {
            if (NetworkCheckHandler.checkNetwork() != NetworkCheckHandler.NetWorkKind.HasNet) {
                return;
            } else {
                for (Class clazz : new Class[]{
                        SocketTimeoutException.class,
                        SSLException.class,
                        JSONException.class}) {
                    if (clazz == throwable.getClass()) {
                        return;
                    }
                }
            }
            // In an anomalous situation, log the Ip address being requested
            JSONObject log = getOrCreateLog();
            log.put("dnsType", SwitchableDns.getInstance().getDnsType());
            Request request = chain.request();
            // The server model may be null
            DnsResult serverModel = SwitchableDns.getInstance().getDnsServerModel(request.url().host());
            if (serverModel != null) {
                log.put("serverIp", serverModel.toIpStr());
            }
            if (throwable instanceof ResponseException) {
                Response response = ((ResponseException)throwable).getResponse();
                if (response != null) {
                    log.put("code", response.code());
                    log.put("responseHeader", headersToJson(response.headers()));
                    log.put("message", response.message());
                    // string() reads the whole remaining body into memory.
                    log.put("body", response.body().string());
                }
            }
            log.put("error", ThrowableUtils.buildStackTrace(throwable));
            IStatEvent statEvent = SwapperManager.getInstance().getStatEvent();
            if (null != statEvent) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("http_log", log);
                params.put("code", 1);
                statEvent.onEventLog("http_api_request_monitor", params, true);
            }
        } catch (Throwable e) {
            Logger2.e(e);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Throwable is caught and rethrown as is. Java's precise rethrow accepts this with only
        // IOException declared, because the try block throws nothing else that is checked.
        try {
            logRequest(chain);
            return chain.proceed(chain.request());
        } catch (Throwable e) {
            logFailure(chain, e);
            throw e;
        } finally {
            // OkHttp runs calls on pooled threads, so clearing here keeps a previous request's
            // entries out of the next request on the same thread.
            THREAD_LOGS.remove();
        }
    }

    /**
     * Each header name maps to headers.get(name), which gives only the last value of a repeated
     * header. Null headers yield an empty object.
     */
    private JSONObject headersToJson(Headers headers) {
        JSONObject json = new JSONObject();
        if (headers == null) {
            return json;
        }
        for (String name : headers.names()) {
            JsonUtils.putObject(name, headers.get(name), json);
        }
        return json;
    }
}
