/*
 * Wraps each page load in a listener that ignores a null caller callback and replaces null failure
 * arguments with defaults before forwarding. As a result, callers of subclasses never receive a
 * null error, message or content object.
 */
package com.m4399.preload.tiandao.game;

import com.framework.net.ILoadPageEventListener;
import com.framework.providers.ApiDataProvider;

import org.json.JSONObject;

public abstract class SafeLoadProvider extends ApiDataProvider{

    @Override
    protected void loadData(String url, int loadPageId, final ILoadPageEventListener callback) {
        super.loadData(url, loadPageId, new ILoadPageEventListener(){
            @Override
            public void onBefore() {
                if (callback != null){
                    callback.onBefore();
                }
            }

            @Override
            public void onFailure(Throwable error, int type, String msg, int code, JSONObject content) {
                if (callback != null){
                    // e.g. a failure with null error, msg and content reaches the callback as a
                    // new empty Throwable, "" and an empty JSONObject, with type and code
                    // unchanged.
                    Throwable e = error == null ? new Throwable() : error;
                    String m = msg == null ? "" : msg;
                    JSONObject json = content == null ? new JSONObject() : content;
                    callback.onFailure(e, type, m, code, json);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null){
                    callback.onSuccess();
                }
            }
        });
    }
}
