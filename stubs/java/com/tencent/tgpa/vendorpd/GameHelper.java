/*
 * Stand-in (stubs/) for the game vendor's pre-download SDK, which is not served. It asks the local
 * stand-in server named by the system property `preload.server` (a base URL such as
 * http://127.0.0.1:PORT) for the package list of the given games, adds the folder on this device's
 * storage that each game's packages go to, and answers the callback on a worker thread:
 *   {"ret":0,"data":{"<package>":{"path":"<dir>","pkgList":[{"pkg","md5","index","status","url","size"}]}}}
 * ret is 1 with no server set, 2 when the server cannot be reached, 3 when its answer is not a list.
 * reportPreDownladInfo keeps each report for a run or a test to read; enableDebug does nothing.
 */
package com.tencent.tgpa.vendorpd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameHelper {

    public static final String SERVER_PROPERTY = "preload.server";
    public static final int RET_OK = 0;
    public static final int RET_NO_SERVER = 1;
    public static final int RET_UNREACHABLE = 2;
    public static final int RET_BAD_ANSWER = 3;

    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    private GameHelper() {
    }

    public static void enableDebug(boolean enable) {
    }

    public static void getGameVersionUpdateInfo(Context context, String channel, List<String> packages,
                                                GameCallback callback) {
        File storage = context.getExternalFilesDir(null);
        new Thread(() -> callback.getPreDownloadVersionInfo(fetch(storage, channel, packages)),
                "vendorpd").start();
    }

    /** Keeps a copy of each report (game_name, status, error_code, times, file, path ...). */
    public static void reportPreDownladInfo(Map<String, String> info) {
        REPORTS.add(new HashMap<>(info));
    }

    /** The reports given so far, oldest first; the list itself, so a test may clear it. */
    public static List<Map<String, String>> getReportedInfo() {
        return REPORTS;
    }

    private static String fetch(File storage, String channel, List<String> packages) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return "{\"ret\":" + RET_NO_SERVER + ",\"data\":{}}";
        }
        try {
            URL url = new URL(server + "/vendorpd/version?channel=" + URLEncoder.encode(channel, "UTF-8")
                    + "&packages=" + URLEncoder.encode(String.join(",", packages), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            JSONObject answer = new JSONObject(body);
            JSONObject data = answer.getJSONObject("data");
            for (String pkg : packages) {
                JSONObject game = data.optJSONObject(pkg);
                if (game != null) {
                    game.put("path", new File(storage, pkg).getAbsolutePath());
                }
            }
            return answer.toString();
        } catch (IOException e) {
            return "{\"ret\":" + RET_UNREACHABLE + ",\"data\":{}}";
        } catch (JSONException e) {
            return "{\"ret\":" + RET_BAD_ANSWER + ",\"data\":{}}";
        }
    }
}
