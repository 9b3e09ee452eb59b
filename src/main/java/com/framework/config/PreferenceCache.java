/*
 * Caches SharedPreferences objects in a static concurrent map keyed by file name, so repeated
 * lookups for one name return the same object. A null or empty name stands for the context's
 * default preferences, and any other name for a private file of that name.
 */
package com.framework.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 类功能描述 SharedPreferences缓存机制
 */

public class PreferenceCache {

    static ConcurrentHashMap<String, SharedPreferences> cache = new ConcurrentHashMap<String, SharedPreferences>();

    public static SharedPreferences getPreference(Context cx) {
        return getPreference(cx, null);
    }

    public static SharedPreferences getPreference(Context cx, String fileName) {
        // Null and "" share the cache key "", so both resolve to the default preferences.
        if (fileName == null) {
            fileName = "";
        }
        SharedPreferences preference = cache.get(fileName);
        if (preference == null) {
            SharedPreferences temp;
            if (TextUtils.isEmpty(fileName)) {
                temp = PreferenceManager.getDefaultSharedPreferences(
                        cx);
            } else {
                temp = cx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            }
            // If two threads race, putIfAbsent keeps the first stored instance and both callers
            // return that one.
            preference = cache.putIfAbsent(fileName, temp);
            if (preference == null) {
                preference = temp;
            }
        }
        return preference;
    }
}
