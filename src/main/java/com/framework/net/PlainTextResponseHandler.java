package com.framework.net;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain text type request response base class
 */
public abstract class PlainTextResponseHandler extends JsonResponseHandler {
    /**
     * Overrides parsing entirely: any body, including empty, is wrapped as
     * {"code":"100","result":{"data":...,"message":...}} and always reaches onSuccess.
     */
    @Override
    public void onSuccess(final int statusCode, final Map<String, String> headers, final String responseString) {
        // The response is not a json object (e.g. a single text/number),
        // so it is packaged as a json for unified processing.
        final JSONObject json = new JSONObject();
        try {
            json.put("code", "100");
            JSONObject result = new JSONObject();
            result.put("data", responseString);
            json.put("result", result);
            // Client assembled json
            result.put("message", "Client assembled json");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PlainTextResponseHandler.this.onSuccess(statusCode, headers, json);
            }
        });
    }
}
