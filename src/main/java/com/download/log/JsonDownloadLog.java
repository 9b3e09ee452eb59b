/*
 * Collects a download's log messages in memory as a tree of JSON entries and writes them out when
 * flushLog2File is called. Each entry comes from createLogJson with a running index and a
 * millisecond timestamp. writeWithName files it under an automatic "log<index>" key, a given name,
 * or a dotted path of nested objects. flushLog2File takes this tree and the trees of the request's
 * child requests and resets them all, then appends the bundle to the JSON array already in the
 * task's log file and rewrites that file whole.
 */
package com.download.log;

import android.text.TextUtils;

import com.download.DownloadTask;
import com.download.okhttp.request.DownloadRequest;
import com.download.okhttp.request.TrFileRequest;
import com.download.okhttp.request.TrPieceDownloadRequest;
import com.framework.utils.DateFormatter;
import com.framework.utils.FileUtils;
import com.framework.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.log.Logger2;

public class JsonDownloadLog extends DownloadLogger {

    /**
     * Holds the pid from construction, so the first flush always has something to save; after a
     * flush it starts empty and later flushes return early until a new message arrives.
     */
    JSONObject rootJson = new JSONObject();
    AtomicInteger indexCounter = new AtomicInteger();
    /**
     * Taken from the thread that logs the first non-empty message, and used as this tree's key
     * when flushing.
     */
    String threadName = "";

    public JsonDownloadLog(DownloadTask downloadTask) {
        super(downloadTask);

        getNetworkInfoText();
    }

    private void getNetworkInfoText() {
        downloadTask.putExtra("download.log.type", 1); // 新的记录日志格式
        JsonUtils.putObject("pid", DownloadLogger.pid, rootJson);
    }

    @Override
    public void write(String msg, Object... args) {
        writeWithName(null, msg, args);
    }

    @Override
    public JSONObject createLogJson() {
        JSONObject json = super.createLogJson();
        JsonUtils.putObject("index", indexCounter.incrementAndGet(), json); // 唯一标识
        String timeStr = DateFormatter.format("yyyy-MM-dd HH:mm:ss.SSS", new Date(System.currentTimeMillis()));
        JsonUtils.putObject("time", timeStr, json);
        return json;
    }

    /**
     * 将日志内容保存到文件
     *
     * @param downloadTask 本次下载的下载任务
     */
    @Override
    public void flushLog2File(DownloadTask downloadTask, DownloadRequest request) {
        if (rootJson.length() == 0) {
            return;
        }

        try {
            // 准备要保存的内容
            JSONObject rootObject = new JSONObject();
            // Output shape: {threadName: tree, "subThreads": {childThreadName: childTree, ...}};
            // subThreads appears only when a request is given.
            rootObject.put(threadName, rootJson);
            rootJson = new JSONObject();

            if (request != null) {
                // 收集子线程下载请求
                ArrayList<DownloadRequest> requests = new ArrayList<>();
                for (Object o : request.getDownloadTasks()) {
                    if (o instanceof DownloadRequest) {
                        requests.add((DownloadRequest) o);
                    }
                }

                if (request instanceof TrPieceDownloadRequest) {
                    // 加入 tr 下载请求
                    TrFileRequest trDownloadTask = ((TrPieceDownloadRequest) request).getTrDownloadTask();
                    if (trDownloadTask != null) {
                        requests.add(trDownloadTask);
                    }
                }

                // 把子线程日志放到 subThreads 中
                JSONObject subThreads = new JSONObject();
                rootObject.put("subThreads", subThreads);
                for (DownloadRequest req : requests) {
                    // A child without a logger is skipped; two children with the same thread name
                    // leave only the later tree under that key.
                    JsonDownloadLog log = (JsonDownloadLog) req.getLog();
                    if (log == null) {
                        continue;
                    }
                    subThreads.put(log.threadName, log.rootJson);

                    log.rootJson = new JSONObject();
                }
            }

            // 原有的 json 格式日志
            JSONArray jsonArray = loadPreviousLogs(downloadTask);
            // 存入文件
            jsonArray.put(rootObject);

            // With append false, the file is rewritten with the whole array: the old entries plus
            // this bundle.
            DownloadFileLog log = new DownloadFileLog(downloadTask, false);
            log.write(jsonArray.toString());
            log.close();
        } catch (Throwable e) {
            Logger2.e(e);
        }
    }

    @Override
    public void writeWithName(String name, String msg, Object... args) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (TextUtils.isEmpty(threadName)) {
            threadName = Thread.currentThread().getName();
            JsonUtils.putObject("threadName", threadName, rootJson);
        }

        String logMessage = formatLogImpl(msg, args);

        if (TextUtils.isEmpty(name)) {
            // With the counter at 4, write("x") stores an entry with index 5, its time and msg "x"
            // under the key "log5".
            JSONObject json = createLogJson();
            String index = "log" + json.opt("index");
            JsonUtils.putObject("msg", logMessage, json);
            JsonUtils.putObject(index, json, rootJson);
        } else if (name.contains(".")) {
            // The added space keeps the trailing segment, which String.split would otherwise drop;
            // that blank segment then gets a fresh "log<index>" key, so each "a." call adds a new
            // numbered child under "a".
            if (name.endsWith(".")) {
                name += " ";
            }

            // For "a.b" on an empty tree, this creates "a" (index 1) and inside it "b" (index 2),
            // then puts msg on "b"; a later "a.b" finds both and puts its msg on the same "b".
            String[] split = name.split("\\.");

            JSONObject parent = rootJson;
            JSONObject current = null;
            for (String s : split) {
                // The lookup starts from parent, so a segment that already exists is found at
                // its own level.
                current = parent.optJSONObject(s);
                if (current == null) {
                    current = createLogJson();

                    if (TextUtils.isEmpty(s.trim())) {
                        s = "log" + current.opt("index");
                    }
                    JsonUtils.putObject(s, current, parent);
                }

                parent = current;
            }

            JsonUtils.putObject("msg", logMessage, current);
        } else {
            JSONObject json = createLogJson();
            JsonUtils.putObject("msg", logMessage, json);
            JsonUtils.putObject(name, json, rootJson);
        }

        Logger2.i(logMessage);
    }

    private JSONArray loadPreviousLogs(DownloadTask downloadTask) {
        // Without the recorded path, or with an empty file, the new bundle starts a fresh array.
        String logFile = downloadTask.getExtra("log_file", "");
        if (TextUtils.isEmpty(logFile)) {
            return new JSONArray();
        }

        String json = FileUtils.readFile(logFile);
        if (TextUtils.isEmpty(json)) {
            return new JSONArray();
        }

        try {
            JSONArray object = new JSONArray(json);
            return object;
        } catch (JSONException e) {
            // The parse error is logged into the tree that was just reset, so it goes out with the
            // next flush, while this flush replaces the unreadable content.
            write("读取上一次的日志失败 " + e);
            return new JSONArray();
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
