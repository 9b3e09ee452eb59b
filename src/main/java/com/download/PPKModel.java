/*
 * Wraps the OBB entries of a PPK download as ObbModel views over one JSON array. getObbs builds
 * these views lazily and caches them, and setObbJson clears that cache so the next call rebuilds
 * from the new array. The setters of an ObbModel write into the array's own objects, so their
 * changes appear in getObbJson.
 */
package com.download;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The OBB files of a PPK game, kept as the live JSON array that the task stores under
 * "download.ppk.json.key": each ObbModel reads and writes its own object in that array.
 */
public class PPKModel {

    private JSONArray obbJson;
    private List<ObbModel> obbs;

    public PPKModel() {
    }

    public void setObbJson(JSONArray obbJson) {
        this.obbJson = obbJson;
        // Dropping the cached views keeps getObbs from returning objects of the previous array.
        this.obbs = null;
    }

    public JSONArray getObbJson() {
        return obbJson;
    }

    public List<ObbModel> getObbs() {
        if (obbs == null) {
            obbs = new ArrayList<>();
            // A null array gives an empty list, and entries that are not JSON objects are skipped,
            // so a list index can differ from its array index.
            for (int i = 0; obbJson != null && i < obbJson.length(); i++) {
                JSONObject json = obbJson.optJSONObject(i);
                if (json != null) {
                    obbs.add(new ObbModel(json));
                }
            }
        }
        return obbs;
    }

    public static class ObbModel {
        private final JSONObject json;

        ObbModel(JSONObject json) {
            this.json = json;
        }

        public String getDownloadUrl() {
            return json.optString("url");
        }

        public void setDownloadUrl(String url) {
            put("url", url);
        }

        public long getDownloadSize() {
            return json.optLong("size");
        }

        public String getDownloadMd5() {
            return json.optString("md5");
        }

        public String getFilePath() {
            return json.optString("path");
        }

        public void setFilePath(String path) {
            put("path", path);
        }

        /**
         * Any exception from JSONObject.put is swallowed, so a failed write leaves the entry
         * unchanged and the caller is not told.
         */
        private void put(String key, String value) {
            try {
                json.put(key, value);
            } catch (Exception ignored) {
            }
        }
    }
}
