/*
 * Stores HTTP response strings in a disk cache under the app's cache directory, keyed by the MD5
 * of the request key. A lazily created singleton opens the cache once. If the directory or the
 * cache cannot be opened, the field stays null and every read and write quietly does nothing.
 * Writes go through a synchronized method, optionally run as a background task. Reads either
 * return the string directly or, through GetCacheTask, deliver it parsed on the UI thread.
 * clearCache instead deletes old rows from a separate cache database.
 */
package com.framework.manager.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import framework.cache.disk.DiskCache;
import common.log.Logger2;

import com.framework.utils.AnalyticsEvents;
import com.framework.utils.AppContext;
import com.framework.utils.DateFormatter;
import com.framework.utils.StringHelper;
import com.framework.utils.TaskUtil;

import framework.cache.db.CacheDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * 网络请求缓存 管理类
 *
 */
public class HttpCacheManager {
    private static HttpCacheManager instance;

    /**
     * 获取单例对象
     */
    public static HttpCacheManager getInstance() {
        // Locking on the class makes concurrent first calls create only one instance.
        synchronized (HttpCacheManager.class) {
            if (instance == null) {
                instance = new HttpCacheManager();
            }
        }

        return instance;
    }

    private DiskCache diskCache;

    private HttpCacheManager() {
        File cacheDir = createCacheDir(AppContext.getApplication(), "4399_framework_httpcache");
        if (cacheDir == null) return;
        try {
            // If opening fails, diskCache stays null, and every method below checks for that
            // first.
            diskCache = DiskCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File createCacheDir(Context context, String cacheName) {
        File externalCacheDir = context.getCacheDir();
        if (externalCacheDir == null) {
            if (Log.isLoggable("httpcache", Log.ERROR)) {
                Log.e("httpcache", "default disk cache dir is null");
            }
            return null;
        }
        File cacheDir = new File(externalCacheDir, cacheName);
        // A plain file with the same name is deleted so that the directory can be created. mkdirs
        // returns false when the directory already exists, hence the extra exists check.
        if (!cacheDir.isDirectory()) {
            cacheDir.delete();
        }
        return (cacheDir.mkdirs() || cacheDir.exists()) ? cacheDir : null;
    }

    public void asyncSaveCache(final String key, final String str) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(str))
            return;

        TaskUtil.async(new Runnable() {
            @Override
            public void run() {
                syncSaveCacheBy(key, str);
            }
        });
    }

    @Deprecated
    public boolean clearCache() {
        // The cut-off is seven days back, and rows with date 0 are removed as well.
        long time = DateFormatter.getDayBeforeOfTime(7);
        CacheDatabase.getInstance().delete(CacheDatabase.getInstance().CACHES_CONTENT_URI,
                "date < ?  OR date = 0", new String[]{time + ""}, null);
        return true;
    }

    public String getCache(String key) {
        // Returns "" when the cache is unavailable, but null when the key is missing, the entry is
        // too large, or the read fails.
        if (diskCache == null) return "";
        String midData = null;
        DiskCache.Entry entry = null;
        try {
            String md5Key = StringHelper.md5(key);
            entry = diskCache.get(md5Key);
            if (entry != null) {
                InputStream in = entry.getInputStream(0);
                // available() is taken as the entry size, so an entry of 5 MB or more is not read
                // and yields null.
                if (in != null && in.available() < MAX_CACHE_STRING_SIZE) {
                    byte[] bytes = new byte[in.available()];
                    in.read(bytes);
                    midData = new String(bytes, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger2.e(e);
        } catch (IOException e) {
            Logger2.e(e);
        } catch (OutOfMemoryError error) {
            Logger2.e(error);
        } finally {
            // Closing the entry in finally releases it even when reading throws.
            if(entry != null) {
                entry.close();
            }
        }
        return midData;
    }

    public boolean isHaveCache(String key) {
        if (diskCache == null) return false;
        boolean haveCache = false;
        DiskCache.Entry entry = null;
        try {
            String md5Key = StringHelper.md5(key);
            entry = diskCache.get(md5Key);
            if (entry != null) {
                InputStream in = entry.getInputStream(0);
                // An entry counts as present only if its stream reports at least one available
                // byte.
                if (in != null && in.available() > 0) {
                    haveCache = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(entry != null) {
                entry.close();
            }
        }
        return haveCache;
    }

    /**
     * 异步获取缓存 (总是回调解析后的cache)<br/><br/>必须要注意 <font color=#FF0000>Callback 回调是在 UI Thread</font>
     *
     * @param key
     * @param callback
     */
    public void syncGetJsonCache(final String key, final IGetCacheCallback callback) {
        // Runs on a background task through GetCacheTask, and the callback fires on the main
        // thread even when nothing is cached.
        TaskUtil.async(new GetCacheTask(this, key, callback));
    }

    /**
     * Writes through this instance are serialised. An empty key or value is ignored.
     */
    public synchronized void syncSaveCacheBy(String key, String str) {
        if (diskCache == null) return;
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(str)) {
            String md5Key = StringHelper.md5(key);
            DiskCache.Editor editor = null;
            try {
                editor = diskCache.edit(md5Key);
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    if (out != null) {
                        out.write(str.getBytes());
                        out.close();
                    }
                    editor.commit();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(editor != null) {
                    try {
                        // Does nothing after a successful commit and otherwise discards the
                        // partial edit. A failure here is reported as an analytics event that
                        // carries the key.
                        editor.abortUnlessCommitted();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsEvents.onEvent("dev_http_request_cache_exception", "key", key);
                    }
                }
            }
        }
    }

    /** 5M */
    private static final int MAX_CACHE_STRING_SIZE = 1024 * 1024 * 5;
    /** 10M */
    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 10;

    public interface IGetCacheCallback {
        /**
         * 回调是在 UIThread 。<br/>
         *
         * <br/>无论 parseJsonCache 和 cache 是否为空，都会回调
         *
         * @param key 缓存的 key
         * @param parseJsonCache 解析后的 JSON (无法解析时为 null)
         * @param cache 原始的 cache 字符串
         */
        public void onCache(String key, JSONObject parseJsonCache, String cache);
    }
}
