/*
 * Splits a file of known length into byte ranges, one per download thread, and stores each range
 * as a JSON object; it also turns such JSON arrays back into request objects.
 * createPieceJsonTaskInfo works in whole 1 MiB pieces and records both byte offsets and 1-based
 * piece numbers. createTaskJson fills the fields shared by every range. The two list builders wrap
 * each array element in a request tied to the given parent request.
 */
package com.download.okhttp;

import com.download.okhttp.request.DownloadRequest;
import com.download.okhttp.request.HeadRequest;
import com.download.okhttp.request.PieceRequest;
import com.download.okhttp.request.DownloadTask;
import com.download.okhttp.request.TrPieceDownloadRequest;
import com.framework.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.log.Logger2;

public class DownloadTaskFactory {

    /**
     * Builds one com.download.okhttp.request.DownloadTask per array element, each tied to the same
     * HeadRequest; an empty array gives an empty list.
     */
    public static List<DownloadRequest> createDownloadTask(HeadRequest downloadTaskRequest, JSONArray arr) {
        List<DownloadRequest> downloadTasks = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = JsonUtils.getJSONObject(i, arr);
            DownloadTask downloadTask = new DownloadTask(downloadTaskRequest, json);
            downloadTasks.add(downloadTask);
        }
        return downloadTasks;
    }

    public static List<DownloadRequest> createDownloadPVerifyTask(TrPieceDownloadRequest request, JSONArray arr) {
        List<DownloadRequest> downloadTasks = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = JsonUtils.getJSONObject(i, arr);
            PieceRequest downloadTask = new PieceRequest(request, json);
            downloadTasks.add(downloadTask);
        }
        return downloadTasks;
    }

    public static JSONArray createJsonTaskInfo(String downloadUrl, final int mThreadNumber, final long mTotal, String filePath, int taskType, String apiMd5) {
        return createPieceJsonTaskInfo(downloadUrl, mThreadNumber, mTotal, filePath, taskType, apiMd5);
    }

    //建立普通下载任务
    public static JSONArray createPieceJsonTaskInfo(String downloadUrl, final int mThreadNumber, final long mTotal, String filePath, int taskType, String apiMd5) {
        JSONArray arr = new JSONArray();
        //将文件进行分片处理
        final long pieceSize = 1048576;
        // The piece count is the length divided by 1 MiB, rounded up, so a trailing partial piece
        // counts as a whole one.
        int pieceNumber = (int) (mTotal / pieceSize);
        if ((mTotal % pieceSize) > 0) {
            pieceNumber++;
        }
        // Pieces per thread, rounded down; mThreadNumber must be at least 1, or this division
        // throws ArithmeticException. Example: 5767168 bytes and 2 threads give 6 pieces and 3 per
        // thread. Thread 0 covers bytes 0-3145727 (pieces 1-3) and thread 1 covers 3145728-5767167
        // (pieces 4-6).
        int pieceNumber_1 = pieceNumber / mThreadNumber;
        long start = 0;
        long end = 0;
        long total;
        for (int i = 0; i < mThreadNumber; i++) {
            int pieceVerifyOffset = i * pieceNumber_1 + 1;
            int startPieceOffset = i * pieceNumber_1 + 1;
            int endPieceOffset = (i + 1) * pieceNumber_1;

            start = i * pieceNumber_1 * pieceSize;
            // The last thread takes everything left, including pieces lost to rounding down and
            // the partial final piece. With fewer pieces than threads, each earlier thread gets
            // end = start - 1 and total 0.
            if (i == (mThreadNumber - 1)) {
                end = mTotal - 1;
                endPieceOffset = pieceNumber;
            } else {
                end = (i + 1) * pieceNumber_1 * pieceSize - 1;
            }
            total = end - start + 1;
            try {
                JSONObject json = createTaskJson(downloadUrl, start, end, total, i, filePath, taskType, apiMd5);
                json.put("pieceVerifyOffset", pieceVerifyOffset);
                json.put("startPieceOffset", startPieceOffset);
                json.put("endPieceOffset", endPieceOffset);
                arr.put(json);
            } catch (JSONException e) {
                Logger2.w("创建下载任务失败");
            }
        }
        return arr;
    }


    public static JSONObject createTaskJson(String downloadUrl, long start, long end, long total,
                                            int taskNumber, String filePath, int taskType, String apiMd5) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("downloadUrl", downloadUrl);
        json.put("startOffset", start);
        json.put("endOffset", end);
        json.put("position", start);
        json.put("total", total);
        json.put("taskNumber", taskNumber);
        json.put("filePath", filePath);
        json.put("taskType", taskType);
        json.put("apiMd5", apiMd5);
        return json;
    }

}
