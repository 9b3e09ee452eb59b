/*
 * Background job that reads a cached string by key through HttpCacheManager and tries to parse it
 * as JSON. It then posts the result to the main thread with NotifyCacheRunnable. Text that fails
 * to parse gives a null JSON object, but the raw string is still delivered.
 */
package com.framework.manager.cache;

import android.text.TextUtils;

import com.framework.utils.TaskUtil;

import org.json.JSONException;
import org.json.JSONObject;

class GetCacheTask implements Runnable {
    final HttpCacheManager manager;
    final String key;
    final HttpCacheManager.IGetCacheCallback callback;

    GetCacheTask(HttpCacheManager manager, String key, HttpCacheManager.IGetCacheCallback callback) {
        this.manager = manager;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        // 查询cache.
        final String cache = manager.getCache(key);
        // A null or empty cache skips parsing, and the callback still runs with null JSON.
        if(!TextUtils.isEmpty(cache)) {
            // 如果有,但不是Json
            JSONObject cacheJson = null;
            try {
                cacheJson = new JSONObject(cache);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // 由回调处理.
            if(callback != null)
                TaskUtil.main(new NotifyCacheRunnable(this, cacheJson, cache));
        }
        else {
            // 返回 空 cache.
            if(callback != null)
                TaskUtil.main(new NotifyCacheRunnable(this, null, cache));
        }
    }
}
