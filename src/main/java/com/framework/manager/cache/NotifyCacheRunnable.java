/*
 * Main-thread hop that hands the key, the parsed JSON (possibly null) and the raw cache string
 * from a GetCacheTask to its callback.
 */
package com.framework.manager.cache;

import org.json.JSONObject;

class NotifyCacheRunnable implements Runnable {

    final GetCacheTask task;
    final JSONObject json;
    final String rawCache;

    NotifyCacheRunnable(GetCacheTask task, JSONObject json, String rawCache) {
        this.task = task;
        this.json = json;
        this.rawCache = rawCache;
    }

    @Override
    public void run() {
        task.callback.onCache(task.key, json, rawCache);
    }

}
