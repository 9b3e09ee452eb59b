/*
 * Checks downloaded pieces against expected SHA-1 hashes and reports each result to the
 * PieceRequest callback. verify walks the buffer's piece range, hashing each piece and comparing
 * it with a hash taken from the task's stored hash list, or else read from the tr file on disk.
 * The tr file is opened lazily on first need and kept open across calls, so release must be called
 * once verification is finished.
 */
package com.download.verify;

import android.text.TextUtils;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.request.PieceRequest;
import com.download.okhttp.request.TrPieceDownloadRequest;
import com.download.stream.PieceStreamBuffer;
import com.framework.utils.FileUtils;
import com.framework.utils.tracking.TrackedRandomAccessFile;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * @des 分片校验类
 */
public class PieceVerifier {

    private DownloadTask downloadModel;
    private TrackedRandomAccessFile trFile;
    private PieceRequest callback;
    private long pieceSize;
    private DownloadLogger log;


    public PieceVerifier(TrPieceDownloadRequest request, PieceRequest callback, long pieceSize) {
        this.downloadModel = request.getDownloadModel();
        this.callback = callback;
        this.pieceSize = pieceSize;
        this.log = this.callback.getLog();
    }

    /**
     * Prefers the hashes saved in the task extras; only when that gives null or empty does it read
     * 20 bytes at offset pieceIndex*20 from the file whose path is stored under "tr_file".
     */
    private String loadExpectedSha(int pieceIndex) throws IOException, JSONException {
        String shaVal = TrFileVerifier.loadShaCodeFromModel(downloadModel, pieceIndex);
        if (!TextUtils.isEmpty(shaVal)) {
            log.writeWithName("verifyInfo.", "loadShaCodeFromModel return " + shaVal);
        } else {
            if (trFile == null) {
                String trFilePath = downloadModel.getExtra("tr_file", "");
                trFile = new TrackedRandomAccessFile(new File(trFilePath), "r");
            }
            shaVal = TrFileVerifier.loadShaCodeFromFile(trFile, pieceIndex);
            log.writeWithName("verifyInfo.", "loadShaCodeFromFile return " + shaVal);
        }
        return shaVal;
    }

    public void release() {
        FileUtils.closeSilent(trFile);
    }

    public boolean verify(PieceStreamBuffer buffer) throws IOException, JSONException {
        int startIndex = buffer.getStartPieceOffset();
        int endIndex = buffer.getEndPieceOffset();

        boolean flag = true;
        // Stops at the first mismatch, so later pieces are neither hashed nor reported; if start
        // exceeds end the loop never runs and true is returned.
        for (int pieceIndex = startIndex; pieceIndex <= endIndex; pieceIndex++) {
            buffer.changePiece(pieceIndex, pieceSize);
            String pieceSha = TrFileVerifier.formatPiece(TrFileVerifier.sha(buffer.getBuffer()));
            // Buffer piece numbers are one-based while stored hashes are zero-based, so piece 3 is
            // checked against hash entry 2.
            String expectedSha = loadExpectedSha(pieceIndex - 1);
            flag = pieceSha.equals(expectedSha);
            log.writeWithName("verifyInfo.", "第{}片, 文件内容sha值:{}, 验证情况 {} ", pieceIndex, pieceSha, flag);
            if (flag) {
                callback.onVerifySuccess(pieceIndex);
            } else {
                callback.onVerifyFailure(buffer, pieceSha, expectedSha);
                break;
            }
        }
        return flag;
    }
}
