package com.framework.net.okhttp3;

import android.os.SystemClock;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.net.NetworkCheckHandler;
import com.framework.net.SwitchableDns;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStatEvent;

import common.log.Logger2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retry interceptor for Http Request
 */
public class RetryInterceptor implements Interceptor {

    /**
     * Retry state save object
     */
    static class RetryState {
        /**
         * Flag to retry Dns replacement
         */
        private boolean dnsChanged = false;
        /**
         * Maximum number of attempts
         */
        private int maxTry;
        /**
         * Current number of attempts
         */
        private int tryTime;
        /**
         * The request url
         */
        private String url = "";
        /**
         * Whether to change host
         */
        private boolean hostChanged = false;

        /**
         * Object constructor
         * @param maxTry Maximum number of attempts
         * @param url request url
         * @param hostChanged Whether to change host
         */
        public RetryState(int maxTry, String url, boolean hostChanged) {
            this.maxTry = maxTry;
            this.url = url;
            this.hostChanged = hostChanged;
        }
    }

    /**
     * Whether to support httpDns
     * @return true if the HttpDns config value is 1, 2 or 3
     */
    private boolean isHttpDnsEnabled() {
        // Unboxing throws if the config value is missing or not an Integer.
        int httpDnsFlag = (Integer) ConfigHelper.getValue(SysConfigKey.OPEN_API_HTTPDNS);
        if(httpDnsFlag == 1 || httpDnsFlag == 2 || httpDnsFlag == 3) {
            return true;
        }
        return false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        int tryTime = 0;

        RetryState retryState = null;

        Request request = chain.request();
        // Request operating parameters
        RequestOptions options = request.tag(RequestOptions.class);
        // Requests without options get a single attempt, and non-2xx responses are returned rather
        // than thrown.
        if(options == null) {
            // Without options the request proceeds without retrying
            return chain.proceed(request);
        }

        // The default is no Net
        NetworkCheckHandler.NetWorkKind netWorkKind = NetworkCheckHandler.NetWorkKind.NoNet;

        // Retry count
        int reTryCount = options.getRetryCount();

        // Whether the online environment is used
        boolean isOnline = SwapperManager.getInstance().getStartupConfig().getDefaultEnv().equals("online");
        while (true) {
            try {
                Response response = chain.proceed(request);
                // Non-2xx responses are turned into exceptions so they are retried like I/O
                // errors.
                if (!response.isSuccessful()) {
                    ResponseException responseException = new ResponseException(response);
                    // The response is only kept open when it is handed back to the caller
                    if (tryTime < reTryCount) {
                        response.close();
                    }
                    throw responseException;
                }
                // retryState exists only after at least one failure, so first-try successes are
                // not reported.
                if(retryState !=null ) {
                    // Report the retry result
                    reportRetry(retryState, true);
                }
                return response;
            } catch (Exception e) {
                ++tryTime;
                // Out of the number of attempts?
                if(tryTime > reTryCount) {
                    // Report the retry result
                    if( reTryCount > 0) {
                        reportRetry(retryState, false);
                    }
                    throw e;
                }
            }

            // Prepare the retry state before trying again
            if(retryState == null) {
                // Created once per call; the url is the original request's, even after DNS
                // changes.
                retryState = new RetryState(reTryCount, chain.request().url().toString(), options.isChanageHost());
            }
            // Reset each round so the report reflects only the latest retry's DNS switch.
            retryState.dnsChanged = false;
            retryState.tryTime = tryTime;
            // DNS is only switched online, with HttpDns enabled in config and allowed for this
            // request.
            if(isOnline && isHttpDnsEnabled() && options.isSupportHttpDns()) {
                // Try the next one DNS
                if(NetworkCheckHandler.checkNetwork() == NetworkCheckHandler.NetWorkKind.HasNet) {
                    SwitchableDns.getInstance().changeDns();
                    retryState.dnsChanged = true;
                }
            }
            // Blocks the calling thread for 300 ms between attempts; this must not run on the main
            // thread.
            SystemClock.sleep(300);
            Logger2.tag("RetryInterceptor").d("try time" + tryTime);
        }
    }

    /**
     * Report request results
     *
     * @param retryState Request retry status object
     * @param bSuccess   request result
     */
    private void reportRetry(RetryState retryState, boolean bSuccess) {
        // Called with null when no retry happened.
        if(null == retryState) {
            return;
        }

        Map<String, Object> property = new HashMap<>();
        property.put("max_try", String.valueOf(retryState.maxTry));
        property.put("url", String.valueOf(retryState.url));
        property.put("retry", String.valueOf(retryState.tryTime));
        property.put("dns_change", retryState.dnsChanged ? "1" : "0");
        property.put("host_change", retryState.hostChanged ? "1" : "0");
        property.put("success", bSuccess ? "1" : "0");

        IStatEvent statEvent = SwapperManager.getInstance().getStatEvent();
        if(null != statEvent) {
            statEvent.onEventLog("yxh_api_retry", property, false);
        }
    }
}
