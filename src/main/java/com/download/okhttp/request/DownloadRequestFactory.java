/*
 * Chooses which request class starts a download task, and may change the task's download type
 * first. createRequest sends PPK tasks to ObbDownloadRequest. It may switch a fresh OKHttp task to
 * single-thread piece mode when a config flag is set. It then combines checkDownloadType with the
 * type checks to pick TrDownloadRequest, TrPieceDownloadRequest or the plain HeadRequest fallback.
 */
package com.download.okhttp.request;

import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.DownloadImplType;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.framework.config.ConfigHelper;

public final class DownloadRequestFactory {
    /**
     * Gate shared by both tr paths, logging the reason for each refusal. The size limit is 10 *
     * 1024 * 1024 = 10485760 bytes and uses <=, so a file of exactly 10 MiB is also refused. A tr
     * id of "0" counts as empty.
     */
    private static boolean checkDownloadType(DownloadTask downloadTask) {

        // PPK游戏单独处理
        if (downloadTask.getPPKModel() != null) {
            DownloadLogger.writeLog(downloadTask, "checkDownloadType", "PPK类型的游戏，不支持tr下载");
            return false;
        }
        // 增量更新不支持File tr下载
        if (downloadTask.isPatch()) {
            DownloadLogger.writeLog(downloadTask, "checkDownloadType", "增量更新，不支持tr下载");
            return false;
        }
        // 10M以下文件不支持File tr下载
        if (downloadTask.getTotalBytes() <= 10 * 1024 * 1024) {
            DownloadLogger.writeLog(downloadTask, "checkDownloadType", "游戏大小小于10M，不支持tr下载");
            return false;
        }
        // trId为空不支持tr下载
        String trId = downloadTask.getExtra("download.tr.id", "");
        if (TextUtils.isEmpty(trId) || "0" .equals(trId)) {
            DownloadLogger.writeLog(downloadTask, "checkDownloadType", "trId 为空，不支持tr下载");
            return false;
        }

        return true;
    }

    public static DownloadRequest createRequest(DownloadTask downloadTask) {

        DownloadImplType type = downloadTask.getDownloadImplType();
        // PPK tasks return here before any tr check. An OKHttpPiece type is reset to OKHttp on the
        // task before the OBB request is built.
        if (downloadTask.getPPKModel() != null) {
            if (type == DownloadImplType.OKHttpPiece) {
                downloadTask.setDownloadImplType(DownloadImplType.OKHttp);
            }
            return new ObbDownloadRequest(downloadTask);
        }

        //md5验证问题，启动分片
        if (downloadTask.getCurrentBytes() == 0 && type == DownloadImplType.OKHttp &&
            (boolean) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_FILE_MD5_ERROR)) {
            downloadTask.setDownloadImplType(DownloadImplType.OKHttpPiece);
            downloadTask.putExtra("download.concurrent.download.thread", 1);
        }


        boolean downloadType = checkDownloadType(downloadTask);


        // The type set just above feeds these checks. A task switched to OKHttpPiece can take the
        // piece-verify path when that config flag is on and checkDownloadType passes. TRShare is
        // tested first, and anything that fails both checks falls back to HeadRequest.
        if (downloadType && supportARDownload(downloadTask)) {

            return new TrDownloadRequest(downloadTask);
        }

        if (downloadType && supportPieceVerify(downloadTask)) {
            return new TrPieceDownloadRequest(downloadTask);
        }

        return new HeadRequest(downloadTask);
    }

    public static boolean supportARDownload(DownloadTask downloadTask) {
        DownloadImplType downloadType = downloadTask.getDownloadImplType();
        return downloadType == DownloadImplType.TRShare;
    }

    public static boolean supportPieceVerify(DownloadTask downloadTask) {
        boolean feature = (boolean) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_ENABLE_PIECE_VERIFY);
        return feature && downloadTask.getDownloadImplType() == DownloadImplType.OKHttpPiece;
    }
}
