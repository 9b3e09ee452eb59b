/*
 * Downloads a byte range of a file in 1 MiB pieces and checks each finished piece while writing.
 * The HTTP body is written into the existing local file starting at the saved position.
 * onProcessResponse drives the work: PieceStreamBuffer hands back chunk lengths, negative lengths
 * mark piece boundaries, and each chunk advances mPosition and reports progress. The public
 * onVerifySuccess and onVerifyFailure move mPieceVerifyOffset and write it, with the position and
 * error count, into mTaskJson, which parse reads back on resume. On a short body, a full disk or a
 * failed piece, the position is rewound to the start of the current unverified piece and progress
 * is reduced to match.
 */
package com.download.okhttp.request;

import android.util.Log;

import com.download.exception.DownloadFileMissingException;
import com.download.exception.NoSpaceException;
import com.download.log.DownloadLogger;
import com.download.stream.FileDownloadOutputStream;
import com.download.stream.PieceStreamBuffer;
import com.download.verify.PieceVerifier;
import com.framework.utils.JsonUtils;
import com.framework.utils.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PieceRequest extends DownloadTask {
    /**
     * 请求的起始分片的index
     */
    protected int mStartPieceOffset;

    /**
     * 分片校验的文件偏移量
     */
    protected int mPieceVerifyOffset;
    /**
     * 结束请求的分片offset
     */
    protected int mEndPieceOffset;

    /**
     * 分片校验错误的次数
     */
    protected int mPieceVerifyErrorCount;

    /**
     * 分片校验器
     */
    protected PieceVerifier mPieceVerifyKiller;
    /**
     * The same object passed to super, kept with its concrete type for head response, verify flags
     * and failure callbacks.
     */
    protected TrPieceDownloadRequest mDownloadRequest;

    public PieceRequest(TrPieceDownloadRequest downloadRequest, JSONObject jsonObject) {
        super(downloadRequest, jsonObject);
        mDownloadRequest = downloadRequest;
    }

    /**
     * 1M 一分片
     */
    private PieceVerifier getPieceVerifier() throws FileNotFoundException {
        // Created once and only when the request enables piece verification; otherwise this
        // returns null and verifyPiece skips checking.
        if (mPieceVerifyKiller == null && hasPieceVerify()) {
            long totalBytes = mDownloadRequest.getHeadResponse().getTotal();
            mPieceVerifyKiller = new PieceVerifier(mDownloadRequest, this, totalBytes);
        }
        return mPieceVerifyKiller;
    }

    private boolean hasPieceVerify() {
        return mDownloadRequest.hasPieceVerify();
    }

    @Override
    public Request getHttpRequest() {
        DownloadLogger.writeLog(
            "startPieceOffset:{}, endPieceOffset:{}, pieceOffset:{}",
            mStartPieceOffset,
            mEndPieceOffset,
            mPieceVerifyOffset
        );
        return super.getHttpRequest();
    }

    @Override
    protected boolean handleWithNoSpace(IOException e) {
        // Disk-full is recognised only by this text in the stack trace, so other IOExceptions
        // return false and are rethrown unchanged.
        String error = Log.getStackTraceString(e);
        if (error != null) {
            if (error.contains("No space left on device")) {
                // 回退进度
                long position = (mPieceVerifyOffset - 1) * 1048576L;
                int reduceProgress = (int) (position - mPosition);
                mPosition = position;

                sendProgress(reduceProgress);
                DownloadLogger.writeLog("空间不足, 回退进度到 " + mPosition);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinish() {
        // Null when verification is off or was never needed.
        if (mPieceVerifyKiller != null) {
            mPieceVerifyKiller.release();
        }
        super.onFinish();
    }

    @Override
    protected void onProcessResponse(Response response) throws IOException {
        File file = new File(mFilePath);
        PieceStreamBuffer pieceStreamBuffer = null;
        FileDownloadOutputStream outputStream = null;
        InputStream inputStream = null;
        // Local count of bytes taken in this call; unlike mPosition it is never rewound, so the
        // speed log counts every byte received.
        long position = mPosition;
        mStartPostion = mPosition;
        long startTime = System.currentTimeMillis();
        int len = 0;
        int lastLen = 0;
        try {
            if (!response.isSuccessful()) {
                DownloadLogger.writeLog("response isSuccessful:false, mErrorCount:{}, {}", executionCount, response);
                throw new IOException("response.isSuccessful() return false");
            }
            inputStream = response.body().byteStream();
            if (!file.exists()) {
                throw new DownloadFileMissingException("No such file or directory:" + file);
            }
            outputStream = new FileDownloadOutputStream(file);
            // Writing resumes at the saved position, so bytes before it stay as already
            // downloaded.
            outputStream.seek(mPosition);
            pieceStreamBuffer = new PieceStreamBuffer(inputStream, outputStream);
            // Gives the buffer the resume position before any chunk is read.
            pieceStreamBuffer.readLastContent(mPosition);

            Thread current = Thread.currentThread();
            boolean hasFinished;
            while (!isCancelled() && !current.isInterrupted() && (len = pieceStreamBuffer.read()) != -1) {
                if (mCallCancel) {
                    break;
                }

                // -1 ends the loop above, so any smaller value is a piece-boundary signal whose
                // absolute value is the chunk length.
                if (len < -1) {
                    // 负的读取长度: 校验到当前位置所在的分片为止
                    lastLen = -len;
                    len = lastLen;
                    mPosition += lastLen;
                    position += lastLen;
                    // Floor division gives the piece index the position has reached, e.g. 3145728
                    // bytes gives 3, so pieces from mPieceVerifyOffset up to 3 are checked.
                    int currentPieceVerifyOffset = (int) (mPosition / 1048576L);
                    pieceStreamBuffer.setPieceSection(mPieceVerifyOffset, currentPieceVerifyOffset);
                    verifyPiece(pieceStreamBuffer);
                } else {
                    lastLen = len;
                    mPosition = mPosition + lastLen;
                    position += lastLen;
                    // mEndOffset is the last byte of the range, so passing it means the body is
                    // complete and the remaining pieces through mEndPieceOffset are checked.
                    if (mPosition > mEndOffset) {
                        pieceStreamBuffer.setPieceSection(mPieceVerifyOffset, mEndPieceOffset);
                        verifyPiece(pieceStreamBuffer);
                    }
                }
                // Reports forward progress even for a chunk that verification may have just
                // rewound.
                sendProgress(lastLen);
            }

            // A body that ends before byte mEndOffset + 1, without a cancel, is treated as a
            // broken transfer.
            hasFinished = isCancelled() || mPosition > mEndOffset;
            if (!hasFinished && !mCallCancel) {
                DownloadLogger.writeLog("读流结束, 但已读取的字节数 {} 少于总字节数 {}, 异常重试", mPosition, mEndOffset);
                // Rewinds so the retry downloads the unverified piece again from its start; the
                // exception message therefore shows the rewound position.
                mPosition = (mPieceVerifyOffset - 1) * 1048576L;
                throw new IOException("content len exception, expected " + (mEndOffset + 1) + " but " + mPosition);
            }

            // Reset only after a complete body, so the retry count keeps growing across
            // consecutive failures.
            executionCount = 0;
        } catch (IOException e) {
            if (handleWithNoSpace(e)) {
                // Disk-full becomes its own exception type after progress was rolled back, so
                // callers can tell it apart from network errors.
                throw new NoSpaceException(e);
            } else {
                throw e;
            }
        } finally {
            if (pieceStreamBuffer != null) {
                // Records the buffer tail and the local byte count even when the call failed.
                getLog().writeLastStream(pieceStreamBuffer.getBuffer(), pieceStreamBuffer.offset(), mDownloadModel, position);
            }
            DownloadLogger.writeLog(
                "写流结束：isCancelled={}, mCall.isCanceled={}, mCallCancel={}, pos={}, lastLen={}, len={}",
                isCancelled(), mCall.isCanceled(), mCallCancel, position, lastLen, len);

            long actualWriteSize = position - mStartPostion;

            double costTime = (double) (System.currentTimeMillis() - startTime) / 1000;
            long avgSpeed = 0;
            if (costTime > 0) {
                // Example: 5242880 bytes in 2.5 s gives 2097152 bytes per second; a zero duration
                // leaves the speed at 0.
                avgSpeed = (long) ((double) actualWriteSize / costTime);
            }

            DownloadLogger.writeLog(
                "此次下载下载时长:{}s, 总大小:{},  平均速度:{}/s",
                costTime,
                StringHelper.formatByteSize(actualWriteSize),
                StringHelper.formatByteSize(avgSpeed)
            );
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DownloadLogger.writeLog("inputStream 关闭失败");
                    DownloadLogger.writeLog(Log.getStackTraceString(e));
                }
            }
            if (outputStream != null) {
                try {
                    try {
                        // Flushes and syncs before closing so written pieces reach the disk; a
                        // failure here is logged, not thrown.
                        outputStream.flushAndSync();
                    } finally {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    DownloadLogger.writeLog("outputStream 关闭失败");
                    DownloadLogger.writeLog(Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Rewinds to the start of the failed piece, persists the rewind in mTaskJson and cancels this
     * transfer so it restarts from there; a null buffer does nothing.
     */
    public void onVerifyFailure(PieceStreamBuffer errorBuff, String tr, String fileMd5) {
        if (errorBuff == null) {
            return;
        }
        int offset = errorBuff.getPieceVerifyOffset();
        long position = (offset - 1) * 1048576L;

        // 回退进度，然后cancel，进行重新下载
        int reduceProgress = (int) (position - mPosition);
        sendProgress(reduceProgress);
        DownloadLogger.writeLog("回退进度 position 从 {} 到 {}", mPosition, position);

        mPosition = position;
        mPieceVerifyOffset = offset;

        JsonUtils.putObject("position", mPosition, mTaskJson);
        JsonUtils.putObject("pieceVerifyOffset", mPieceVerifyOffset, mTaskJson);

        mPieceVerifyErrorCount++;
        // The request sees the count including this failure before it may be reset below.
        mDownloadRequest.onVerifyFailure(mPieceVerifyErrorCount);

        // After the fifth consecutive failure the stored count goes back to 0, so later failures
        // count up again.
        if (mPieceVerifyErrorCount > 4) {
            mPieceVerifyErrorCount = 0;
        }
        JsonUtils.putObject("pieceVerifyErrorCount", mPieceVerifyErrorCount, mTaskJson);
        DownloadLogger.writeLog("片校验失败错误次数:{}", mPieceVerifyErrorCount);

        getLog().onVerifyFailure(getDownloadModel(), mHeadResponse, errorBuff, mStartPieceOffset, mEndPieceOffset, mPosition, tr, fileMd5);
        cancel();
    }

    /**
     * Moves the next piece to check past the verified one, stopping at mEndPieceOffset once the
     * piece reaches the end of the range.
     */
    public void onVerifySuccess(int pieceVerifyOffset) {
        mPieceVerifyOffset = pieceVerifyOffset;

        // Example: with mEndOffset 5242879, offset 5 gives 5242880, which is not below it, so the
        // last piece is kept; offset 4 gives 4194304, so the next piece is 5.
        if (pieceVerifyOffset * 1048576L >= mEndOffset) {
            mPieceVerifyOffset = mEndPieceOffset;
        } else {
            ++mPieceVerifyOffset;
        }

        JsonUtils.putObject("pieceVerifyOffset", mPieceVerifyOffset, mTaskJson);
        // A passing piece clears the saved failure count.
        JsonUtils.putObject("pieceVerifyErrorCount", 0, mTaskJson);
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // Restores the piece fields saved by the verify callbacks, so a resumed task continues
        // from the last verified piece.
        super.parse(jsonObject);
        mPieceVerifyOffset = JsonUtils.getInt("pieceVerifyOffset", jsonObject);
        mStartPieceOffset = JsonUtils.getInt("startPieceOffset", jsonObject);
        mEndPieceOffset = JsonUtils.getInt("endPieceOffset", jsonObject);
        mPieceVerifyErrorCount = JsonUtils.getInt("pieceVerifyErrorCount", jsonObject);
    }

    @Override
    protected void sendProgress(int len) {
        // len is negative when progress is rolled back after a rewind.
        super.sendProgress(len);
    }

    // 校验分片, 出错时切换成整个文件校验
    private void verifyPiece(PieceStreamBuffer buffer) {
        // Any error from creating or running the verifier is absorbed so the download continues;
        // only the TR success flag on the request and the model is set to false.
        try {
            PieceVerifier pieceVerityKiller = getPieceVerifier();
            if (pieceVerityKiller != null) {
                pieceVerityKiller.verify(buffer);
            }
        } catch (Exception e) {
            DownloadLogger.writeLog("分片验证发生错误, 切换成整个文件校验 : {}", e);

            mDownloadRequest.setTrSuccess(false);
            mDownloadModel.putExtra("download.tr.success", Boolean.FALSE);
            DownloadLogger.onTRFileError(e, mDownloadModel);
        }
    }

}
