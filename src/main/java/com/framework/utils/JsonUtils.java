/*
 * Wraps org.json's opt methods, which already give defaults for missing keys, with null checks on
 * the object or array, so callers can chain reads on partly missing JSON.
 */
package com.framework.utils;

import common.log.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-tolerant JSON reads: a missing key or a null object gives 0, false, "", an empty object or
 * an empty array instead of an exception.
 */
public class JsonUtils {

    /** Never null: blank or malformed text gives an empty object. */
    public static JSONObject parseJSONObjectFromString(String json) {
        // Whitespace-only text also gives an empty object, without a logged warning.
        if (json != null && json.trim().length() > 0) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Logger2.w(e);
            }
        }
        return new JSONObject();
    }

    public static int getInt(String key, JSONObject json) {
        // optInt also coerces numeric strings, so "12" reads as 12, and yields 0 for a missing or
        // non-numeric value.
        return json == null ? 0 : json.optInt(key);
    }

    public static long getLong(String key, JSONObject json) {
        return json == null ? 0L : json.optLong(key);
    }

    public static boolean getBoolean(String key, JSONObject json) {
        return json != null && json.optBoolean(key);
    }

    public static String getString(String key, JSONObject json) {
        return json == null ? "" : json.optString(key);
    }

    public static String getString(int index, JSONArray array) {
        return array == null ? "" : array.optString(index);
    }

    public static JSONObject getJSONObject(String key, JSONObject json) {
        // The empty fallback is a new object not attached to json, so putting into it does not
        // change the parent.
        JSONObject result = json == null ? null : json.optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    public static JSONObject getJSONObject(int index, JSONArray array) {
        JSONObject result = array == null ? null : array.optJSONObject(index);
        return result == null ? new JSONObject() : result;
    }

    public static JSONArray getJSONArray(String key, JSONObject json) {
        JSONArray result = json == null ? null : json.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    public static void putObject(String key, Object value, JSONObject json) {
        if (json == null || key == null) {
            return;
        }
        try {
            // A null value removes the key, as JSONObject.put does; a NaN or infinite number
            // throws JSONException, which is logged and ignored.
            json.put(key, value);
        } catch (JSONException e) {
            Logger2.w(e);
        }
    }
}
