/*
 * Reads files from the app's assets and finds asset names by substring. The asset listing is
 * cached in memory, and earlier lookups are cached in the "core" shared preferences.
 * getAssertsValue searches the preference cache first and then the listing, and appends what it
 * found, or the searched text itself, to the cache. assetsFileCopyTo closes both of its streams,
 * while streams from readAssetsStream belong to the caller.
 */
package com.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import common.log.Logger2;

import com.framework.utils.tracking.TrackedFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地assert目录读取文件类
 */
public class AssetsUtils {
    /**
     * Result of listing the assets root; stays null if listing failed, so the next call lists
     * again.
     */
    static String[] assetFiles;

    /**
     * 读取assets中指定文件的内容
     *
     * @return 文件内容, 失败返回null
     */
    public static String readAssetsFile(Context context, String file) {
        // Any failure, including a missing file, is logged, and null is returned.
        String jsonString = null;
        try {
            InputStream num = readAssetsStream(context, file);
            jsonString = IoUtils.stream2String(num);
        } catch (Throwable e) {
            Logger2.e(e.toString());
        }
        return jsonString;
    }

    /**
     * Returns the first asset name that contains head, with head removed: head "ch_" and asset
     * "ch_abc" give "abc". indexOf matches head anywhere in the name, not only as a prefix.
     */
    public static String getAssertsValue(Context context, String head) {
        String result = "";
        final String assertPrefName = "core";
        final String assertFilesCache = "pref.assets.files.cache";
        SharedPreferences pref = context.getSharedPreferences(assertPrefName, Context.MODE_PRIVATE);
        String assertsCache = pref.getString(assertFilesCache, "");
        boolean hasCache = TextUtils.isEmpty(assertsCache) ? false : true;
        if (hasCache) {
            // The cache joins entries with "/". A miss stores head itself, so the next lookup
            // matches that entry and returns "" without listing the assets again.
            String[] cachedArr = assertsCache.split("/");
            for (String n : cachedArr) {
                if (n.indexOf(head) != -1) {
                    return n.replace(head, "");
                }
            }
        }

        String[] arr = getAssertFiles(context);
        String key = "";
        for (String name : arr) {
            // Null entries in the listing are skipped.
            if (name == null) {
                continue;
            }

            int index = name.indexOf(head);
            if (index != -1) {
                key = name;
                result = key.replace(head, "");
                break;
            }
        }
        if (!TextUtils.isEmpty(key)) {
            // The first entry is written without a separator, and later ones are joined with "/",
            // giving "ch_abc/ver_2" after two lookups.
            assertsCache = assertsCache + (hasCache ? "/" : "") + key;
        } else {
            assertsCache = assertsCache + (hasCache ? "/" : "") + head;
        }
        pref.edit().putString(assertFilesCache, assertsCache).apply();
        return result;
    }

    public static String[] getAssertFiles(Context context) {
        if (assetFiles == null) {
            try {
                assetFiles = context.getAssets().list("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return assetFiles;
    }

    /**
     * 读取assets输入流
     */
    public static InputStream readAssetsStream(Context context, String file)
            throws IOException {
        InputStream in = null;
        try {
            in = context.getAssets().open(file);
        } catch (Throwable e) {
            Logger2.e(e.toString());
        }

        // If the first open failed, it is tried once more without a catch, so a missing file
        // reaches the caller as an IOException instead of a null stream.
        if (in == null) {
            in = context.getAssets().open(file);
            return in;
        }

        return in;
    }

    public static boolean assetsFileCopyTo(Context context, String inputFile, String outputFile) throws IOException {
        File otuputFile = null;
        InputStream inputStream = null;
        TrackedFileOutputStream outputStream = null;
        try {
            otuputFile = new File(outputFile);
            inputStream = readAssetsStream(context, inputFile);
            if (inputStream == null) {
                throw new IOException("Assets file read fail: file=" + inputFile + " context=" + (context == null ? "null" : context.toString()));
            }
            outputStream = new TrackedFileOutputStream(otuputFile);
            int length;
            // Copies in 16 KB chunks until read returns -1 at the end of the stream.
            byte[] bytes = new byte[16 * 1024];
            while ((length = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, length);
            }

            outputStream.flush();

            return true;
        } finally {
            // Closes both streams whether the copy finished or threw; failures propagate as
            // IOException, and the method never returns false.
            FileUtils.closeSilent(inputStream, outputStream);
        }
    }
}
