package com.download.log;

import org.json.JSONObject;

/**
 * The sink of the download logs: DownloadLogger.sendDownloadLogData hands each log here once it is
 * registered with DownloadManager.registerLogger.
 */
public interface Logger {
    /**
     * Gets each log as one JSON object per call.
     */
    void writeLog(JSONObject log);
}
