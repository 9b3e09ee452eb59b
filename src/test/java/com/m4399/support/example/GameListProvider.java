/*
 * Accumulates game names across loaded pages in one list. loadData requests the stored URL,
 * buildRequestParams adds the start key, and parseResponseData appends each entry of the result's
 * "list" array. clearAllData empties the list, and isEmpty reports on it, so emptiness reflects
 * every page loaded since the last clear.
 */
package com.m4399.support.example;

import com.framework.net.ILoadPageEventListener;
import com.framework.providers.ApiDataProvider;
import com.framework.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the game list page by page from the example's server.
 */
public class GameListProvider extends ApiDataProvider {
    private final String url;
    private final List<String> games = new ArrayList<>();

    public GameListProvider(String url) {
        this.url = url;
    }

    public List<String> getGames() {
        return games;
    }

    @Override
    protected int getApiType() {
        return 5; // the path is a whole URL
    }

    @Override
    public void loadData(ILoadPageEventListener listener) {
        loadData(url, 1, listener);
    }

    @Override
    protected void buildRequestParams(String urlString, Map requestParams) {
        // The start key is sent as a request parameter; GameListServer reads it as the page number
        // and returns page + 1 as the next key.
        requestParams.put(START_KEY, getStartKey());
    }

    @Override
    protected void parseResponseData(JSONObject result) {
        JSONArray list = JsonUtils.getJSONArray("list", result);
        // Entries are appended, never replaced, so a second page of 20 makes 40 games.
        for (int i = 0; i < list.length(); i++) {
            games.add(JsonUtils.getString(i, list));
        }
    }

    @Override
    public boolean isEmpty() {
        return games.isEmpty();
    }

    @Override
    protected void clearAllData() {
        // Clearing here is what lets a refresh start the list again from its first page.
        games.clear();
    }
}
