package com.framework.net;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Json request response base class
 */
public abstract class JsonResponseHandler extends MainThreadCallback {

    /**
     * Http response value
     */
    protected String mResponseContent = "";

    /**
     * Parsing the response json
     *
     * @param responseString The string to be parsed
     * @return The result of the analysis, or the trimmed text when it is not JSON
     * @throws JSONException if the JSON is malformed
     */
    private Object parseResponse(String responseString) throws JSONException {
        // An empty or null body yields null, which onSuccess then reports as a failure because it
        // is not a JSONObject.
        if (TextUtils.isEmpty(responseString)) {
            return null;
        }
        Object result = null;
        String jsonString = responseString.trim();
        // Only text wrapped in matching braces or brackets is handed to the tokener; anything else
        // never throws here.
        if ((jsonString.startsWith("{") && jsonString.endsWith("}")) || (jsonString.startsWith("[") && jsonString.endsWith("]"))) {
            result = new JSONTokener(jsonString).nextValue();
        } else if (jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
            // A quoted string is unwrapped without unescaping, so "\"a\"" becomes a.
            result = jsonString.substring(1, jsonString.length() - 1);
        }
        // Non-JSON text falls back to the trimmed string, so the caller still sees a
        // non-JSONObject and fails.
        return result != null ? result : jsonString;
    }

    @Override
    public void onFailure(final int statusCode, final Map<String, String> headers, final Throwable throwable) {
        // Cleared so a failed request never exposes the body of an earlier success.
        mResponseContent = "";
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The raw body is passed as null because a transport failure has no response text.
                JsonResponseHandler.this.onFailure(statusCode, headers, null, throwable);
            }
        });
    }

    @Override
    public void onSuccess(final int statusCode, final Map<String, String> headers, final String responseString) {
        try {
            // Stored before parsing so subclasses can read the raw text even when parsing fails.
            mResponseContent = responseString;
            Object json = parseResponse(responseString);
            final Object result = json;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A JSON array or a plain string is treated as a failure; only objects reach
                    // onSuccess.
                    if (result instanceof JSONObject) {
                        JsonResponseHandler.this.onSuccess(statusCode, headers, (JSONObject) result);
                    } else {
                        JsonResponseHandler.this.onFailure(statusCode, headers, responseString, new JSONException("Response cannot be parsed as JSON Object data"));
                    }
                }
            });
        } catch (final JSONException e) {
            // Malformed JSON inside braces or brackets lands here and is reported with the raw
            // body.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    JsonResponseHandler.this.onFailure(statusCode, headers, responseString, e);
                }
            });
        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Called when the http request returns correctly and the response body parses as a JSON object
     *
     * @param statusCode       http response code
     * @param headers          Http response headers
     * @param responseJSONObject Http response value obtained after parsing the json
     */
    protected abstract void onSuccess(int statusCode, Map<String, String> headers, JSONObject responseJSONObject);

    /**
     * Called when http request errors, exceptions, and format errors
     *
     * @param statusCode     Http response code
     * @param headers        Http response headers
     * @param responseString The original response body, may be null
     * @param throwable      The cause of the failure
     */
    protected abstract void onFailure(int statusCode, Map<String, String> headers, String responseString, Throwable throwable);

}
