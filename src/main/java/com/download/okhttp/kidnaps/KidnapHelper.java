/*
 * Moves a download task between its current host, a randomly named host under MYSITERES, a fixed
 * backup host and its saved original address. The task URL, the PPK obb URLs and the URLs in the
 * "download.tasks.key" list are kept in step. Both host switches save the original URLs into task
 * extras, but only when none are saved yet, so a later restore brings back the first addresses.
 * checkKidnap decides after a HEAD response whether to switch, calls kidnapFromHttps and throws
 * KidnapException; every switch or restore persists the task through DownloadDbUtils.updateInfo.
 */
package com.download.okhttp.kidnaps;

import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.DownloadDbUtils;
import com.download.DownloadTask;
import com.download.PPKModel;
import com.download.log.DownloadLogger;
import com.download.okhttp.HeadResponse;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.download.okhttp.request.HeadRequest;
import com.download.patch.DownloadUtils;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.utils.JsonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 劫持地址转换助手
 */

public class KidnapHelper {

    public static final String BACKUP_DOMAIN = "backup.downloads.example";

    public static final String MYSITERES = ".mirror.example";

    /**
     * Nothing happens when either HEAD object is null. A switch is triggered either by the online
     * environment together with a response flagged by isKidnaps, or by a configured forced switch
     * in release mode 2.
     */
    public static void checkKidnap(HeadRequest headRequest, HeadResponse headResponse, DownloadTask task) throws IOException {
        if (headRequest == null || headResponse == null) {
            return;
        }

        IStartupConfig config = SwapperManager.getInstance().getStartupConfig();

        boolean kidnap = false;
        if (config.getDefaultEnv().equals("online") && headResponse.isKidnaps()) {
            kidnap = true;
        }

        if (config.getReleaseMode() == 2) {
            String httpHost = (String) ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT);
            if ("online".equals(httpHost) || "ot".equals(httpHost)) {
                //检查是否允许切换
                int kidsnaMock = (Integer) ConfigHelper.getValue(DownloadConfigKey.KIDNAP_DO_KIND);
                // Forced switching is capped by url_try_count, which kidnapFromHttps increments:
                // counts 0 and 1 pass, so on the third check the count is 2 and this branch no
                // longer sets kidnap.
                if (kidsnaMock == 2 && JsonUtils.getInt("url_try_count", task.getExtras()) < 2) {
                    kidnap = true;
                }
            }
        }

        if (kidnap) {
            DownloadLogger log = headRequest.getLog();
            if (log != null) {
                log.onUrlKidnap(task, headResponse.getResponse());
            }

            // The ETag is cleared so that the next HEAD request carries no If-Match header (see
            // RequestHeaderInterceptor), and progress restarts at zero bytes.
            task.addNumFailed();
            task.setCurrentBytes(0);
            task.setHeaderETag("");
            task.setStatus(1);

            //切换到https代理域名
            kidnapFromHttps(task);
            // Thrown only after the task already holds the new URL and has been persisted.
            throw new KidnapException("current download is kidnap");
        }
    }

    /**
     * 判断该下载是否是从https劫持转的
     */
    public static boolean isKidnapFromHttps(DownloadTask task) {
        // A null task or an empty URL counts as already switched and returns true; otherwise the
        // result is true only for an https URL containing MYSITERES, which is the form
        // kidnapFromHttps produces.
        if (task == null) {
            return true;
        }

        String url = task.getDownloadUrl();
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        if (url.startsWith("https") && url.contains(MYSITERES)) {
            return true;
        }

        return false;
    }

    /**
     * Unlike kidnapFromHttps, this uses the fixed BACKUP_DOMAIN host and neither clears download
     * info nor changes url_try_count.
     */
    public static void kidnapChangeBakHost(DownloadTask task) {
        if (task == null) {
            return;
        }

        String url = task.getDownloadUrl();
        String originalUrl = task.getExtra("download.original.url", "");
        // The original URL is stored only when none is saved yet, so after several switches it
        // still holds the very first address.
        if (TextUtils.isEmpty(originalUrl)) {
            task.putExtra("download.original.url", url);
        }

        //切换到备用地址
        String newUrl = replaceHost(url, BACKUP_DOMAIN);

        // This must run before setDownloadUrl, while url still holds the old address, because
        // task-list entries are matched against it.
        updateTaskUrls(task, url, newUrl);

        //更新当前下载任务地址
        task.setDownloadUrl(newUrl);

        //同时更新obb下载地址
        updateObbUrls(task, BACKUP_DOMAIN);

        DownloadDbUtils.updateInfo(task);
    }

    /**
     * Restores the saved main URL and each obb URL whose saved extra is non-empty; entries with
     * nothing saved keep their current URL, and the saved extras are left in place.
     */
    public static void kidnapChangeOriginalUrl(DownloadTask task) {
        if (task == null) {
            return;
        }

        String originalUrl = task.getExtra("download.original.url", "");
        if (!TextUtils.isEmpty(originalUrl)) {
            String url = task.getDownloadUrl();
            updateTaskUrls(task, url, originalUrl);

            //更新当前下载任务地址
            task.setDownloadUrl(originalUrl);
        }

        //同时还原obb下载地址
        PPKModel ppkModel = task.getPPKModel();
        if (ppkModel != null) {
            List<PPKModel.ObbModel> ppkObbs = ppkModel.getObbs();
            JSONArray obbsJson = ppkModel.getObbJson();
            if (obbsJson != null) {
                for (int i = 0; i < obbsJson.length(); i++) {
                    JSONObject obbJson = JsonUtils.getJSONObject(i, obbsJson);
                    // Originals are looked up by array position i, the same key under which
                    // updateObbUrls stored them.
                    originalUrl = task.getExtra("download.original.url.obb." + i, "");
                    if (!TextUtils.isEmpty(originalUrl)) {
                        String url = JsonUtils.getString("url", obbJson);
                        JsonUtils.putObject("url", originalUrl, obbJson);

                        if (ppkObbs != null && i < ppkObbs.size()) {
                            ppkObbs.get(i).setDownloadUrl(originalUrl);
                        }

                        //修改PPK同时修改任务列表
                        updateTaskUrls(task, url, originalUrl);
                    }
                }
            }
        }

        DownloadDbUtils.updateInfo(task);
    }

    /**
     * 劫持时任务下载地址转为https劫持DOMAIN
     */
    public static void kidnapFromHttps(DownloadTask task) {
        if (task == null) {
            return;
        }

        // Download info is cleared when the task's source is -1 or DnsKidnapTuner does not allow a
        // DNS change; otherwise it is kept.
        if (task.getSource() == -1
                || !DnsKidnapTuner.allowChangeDns(task)) {
            DownloadUtils.clearDownloadInfo(task);
        }

        String url = task.getDownloadUrl();
        String originalUrl = task.getExtra("download.original.url", "");
        if (TextUtils.isEmpty(originalUrl)) {
            task.putExtra("download.original.url", url);
        }

        //切换到下载地址
        String newUrl = randomHostPrefix() + MYSITERES;
        String resUrl = replaceHost(url, newUrl);

        updateTaskUrls(task, url, resUrl);

        //更新当前下载任务地址
        task.setDownloadUrl(resUrl);

        //同时更新obb下载地址
        updateObbUrls(task, newUrl);

        DownloadDbUtils.updateInfo(task);

        // Counted after the switch; checkKidnap compares this value against 2 to limit forced
        // switches.
        int tryCount = JsonUtils.getInt("url_try_count", task.getExtras());
        task.putExtra("url_try_count", (tryCount + 1));
    }

    /**
     * For each obb entry i, saves the first-seen URL under "download.original.url.obb." + i,
     * rewrites the JSON url and, when i is within range, the matching ObbModel, then copies the
     * change into the task list. ObbModels beyond the JSON array's length are not touched.
     */
    private static void updateObbUrls(DownloadTask task, String newHost) {
        PPKModel ppkModel = task.getPPKModel();
        if (ppkModel == null) {
            return;
        }

        List<PPKModel.ObbModel> ppkObbs = ppkModel.getObbs();
        JSONArray obbsJson = ppkModel.getObbJson();
        if (obbsJson != null) {
            for (int i = 0; i < obbsJson.length(); i++) {
                JSONObject obbJson = JsonUtils.getJSONObject(i, obbsJson);
                String urlObb = JsonUtils.getString("url", obbJson);

                String key = "download.original.url.obb." + i;
                if (TextUtils.isEmpty(task.getExtra(key, ""))) {
                    task.putExtra(key, urlObb);
                }

                String resultObb = replaceHost(urlObb, newHost);
                JsonUtils.putObject("url", resultObb, obbJson);

                if (ppkObbs != null && i < ppkObbs.size()) {
                    ppkObbs.get(i).setDownloadUrl(resultObb);
                }

                //修改PPK同时修改任务列表
                updateTaskUrls(task, urlObb, resultObb);
            }
        }
    }

    /**
     * Rewrites downloadUrl in every task-list entry whose value equals src exactly; with a missing
     * or empty list nothing changes, and src must be non-null.
     */
    private static void updateTaskUrls(DownloadTask task, String src, String resultUrl) {
        //临时修改任务列表额外参数
        JSONArray tasks = (JSONArray) task.getExtra("download.tasks.key");
        if (tasks != null && tasks.length() > 0) {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject jsonObject = JsonUtils.getJSONObject(i, tasks);
                String downloadUrl = JsonUtils.getString("downloadUrl", jsonObject);
                if (src.equals(downloadUrl)) {
                    JsonUtils.putObject("downloadUrl", resultUrl, jsonObject);
                }
            }
        }
    }

    private static String replaceHost(String url, String newHost) {
        if (url.startsWith("http:")) {
            url = url.replace("http:", "https:");
        }

        String regex = "(\\w*)://(.*?)/.*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);

        String current = "";
        if (matcher.matches()) {
            current = matcher.group(2);
        }

        return url.replace(current, newHost);
    }

    private static String randomHostPrefix() {
        String base = "abcdefghijklmnopqrstuvwxyz1234567890";
        StringBuilder prefix = new StringBuilder();
        Random random = new Random();
        // Builds an eight-character prefix from 36 lowercase letters and digits; nextFloat is
        // always below 1, so the index stays between 0 and 35.
        while (prefix.length() < 8) {
            prefix.append(base.charAt((int) (random.nextFloat() * base.length())));
        }

        return prefix.toString();
    }

}
