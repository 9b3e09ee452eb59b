/*
 * Fetches DNS information asynchronously through the shared OkHttp client. It parses the JSON body
 * into a new DnsInfo kept in dnsModel, then forwards the outcome to the caller's callback.
 * Failures are passed through without touching dnsModel.
 */
package com.download.dns;

import com.download.okhttp.HttpClientProvider;
import com.framework.utils.JsonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DnsLoader {

    /**
     * Null until the first response is parsed, and replaced by a new instance on each response.
     */
    private DnsInfo dnsModel;

    public DnsInfo getDnsModel() {
        return dnsModel;
    }

    public void loadData(Callback callback){
        // The system property download.who.url points the lookup at another machine
        String url = System.getProperty("download.who.url", "https://who.wangsu.com/?key=APP_KEY&form=json");
        // GET request to the property value if it is set, otherwise to the built-in address.
        Request request = new Request.Builder().get().url(url).build();
        Call call = HttpClientProvider.getInstance().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call,e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, which consumes it, so the caller gets the parsed result
                // through getDnsModel rather than from the response.
                String text = response.body().string();
                JSONObject object = JsonUtils.parseJSONObjectFromString(text);
                // Parsing finishes before the caller is notified, so dnsModel is already set
                // inside the caller's onResponse, which runs on OkHttp's callback thread.
                parseResponseData(object);
                callback.onResponse(call,response);
            }
        });
    }

    protected void parseResponseData(JSONObject object){
        dnsModel = new DnsInfo();
        dnsModel.parse(object);
    }
}
