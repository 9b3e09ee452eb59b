/*
 * Loads one game page. loadData sends a fixed relative URL with page id 1 through
 * SafeLoadProvider, and parseResponseData hands the JSON to the GamePageModel field. isEmpty,
 * clearAllData and getMHomeModel all work on that same model, so a parse updates what every caller
 * sees.
 */
package com.m4399.preload.tiandao.game;

import com.framework.net.ILoadPageEventListener;

import java.util.Map;

import org.json.JSONObject;

public final class HomeProvider extends SafeLoadProvider {

    private GamePageModel homeModel = new GamePageModel();

    @Override
    protected void buildRequestParams(String url, Map params) {

    }

    @Override
    protected int getApiType() {
        return 1;
    }

    @Override
    protected void clearAllData() {
        homeModel.clear();
    }

    public final GamePageModel getMHomeModel() {
        return homeModel;
    }

    @Override
    public boolean isEmpty() {
        return homeModel.isEmpty();
    }

    @Override
    public void loadData(ILoadPageEventListener listener) {
        String url = "android/box/game/v1.0/tianYa-shanhai.html";
        loadData(url, 1, listener);
    }

    @Override
    protected void parseResponseData(JSONObject responseData) {
        homeModel.parse(responseData);
    }
}
