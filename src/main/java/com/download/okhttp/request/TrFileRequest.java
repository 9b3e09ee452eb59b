/*
 * Fetches a task's tr file over HTTP as a child of a HeadRequest, checks it and saves it for piece
 * verification. The URL comes from a template when the request is built; an empty URL makes
 * isCancelled report true. onProcessResponse checks the body's MD5 against a header, then decrypts
 * and parses the body. It compares the file's MD5 with the task MD5 and the pieces MD5 with the
 * X-Pieces-Md5 header, then saves the result and sets the success extras. onFinish reports back to
 * the parent through countDown.
 */
package com.download.okhttp.request;

import android.text.TextUtils;
import android.util.Log;

import com.download.log.DownloadLogger;
import com.download.okhttp.HeadResponse;
import com.download.okhttp.retry.IHttpRequestRetry;
import com.download.okhttp.retry.NetworkRetryPolicy;
import com.download.patch.DownloadUtils;
import com.download.verify.TrDownloadType;
import com.download.verify.TrFileVerifier;
import com.download.verify.tr.TrInfo;
import com.download.verify.tr.TrInfoParser;

import java.nio.charset.Charset;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TrFileRequest extends OkHttpDownloadRequest {
    private String trUrl;
    private String trSource;
    private TrDownloadType trType;
    private HeadResponse headResponse;
    private boolean active = false;
    private HeadRequest parentRequest;
    private IHttpRequestRetry retry;

    public TrFileRequest(HeadRequest parentRequest, TrDownloadType trType) {
        super(parentRequest.getDownloadModel());
        this.parentRequest = parentRequest;
        this.trType = trType;
        trUrl = TrFileVerifier.buildUrlFromTemplate(mDownloadModel);
        active = !TextUtils.isEmpty(trUrl);

    }

    /**
     * Uses the parent's OkHttp client, so this fetch shares its settings and connection pool.
     */
    @Override
    protected OkHttpClient getHttpClient() {
        return parentRequest.getHttpClient();
    }

    @Override
    protected Request getHttpRequest() {
        // Tags the request with the task by default and with the logger under
        // DownloadLogger.class, so each can be read back from the request by type.
        return new Request.Builder()
            .url(trUrl)
            .tag(mDownloadModel)
            .tag(DownloadLogger.class, getLog())
            .build();
    }

    @Override
    public IHttpRequestRetry getHttpRequestRetry() {
        // Built on first use and reused on later calls.
        if (retry == null) {
            retry = new NetworkRetryPolicy(2, 1500, mDownloadModel);
        }
        return retry;
    }

    @Override
    public String getThreadName() {
        return "TR线程";
    }

    @Override
    protected void onPreProcessResponse(Response response) {

    }

    /**
     * active is set only in the constructor, so a missing template URL leaves this request
     * cancelled for its whole life.
     */
    @Override
    public boolean isCancelled() {
        return !active;
    }


    /**
     * Fails only on a null TrInfo or a real conflict. If either MD5 is empty the check passes;
     * when both are present the comparison is exact and case-sensitive.
     */
    private boolean checkTrLegal2(TrInfo trInfo) {
        if (trInfo == null) {
            DownloadLogger.writeLog("trInfo 参数为空");
            return false;
        }
        String trMd5 = trInfo.getMd5Sum();
        String md5 = mDownloadModel.getDownloadMd5();

        if (!TextUtils.isEmpty(md5)
            && !TextUtils.isEmpty(trMd5)
            && !md5.equals(trMd5)) {
            DownloadLogger.writeLog("TR文件MD5错误, apiMD5:{}, trMD5:{}", md5, trMd5);
            return false;
        }
        return true;
    }

    @Override
    public void onFinish() {
        parentRequest.countDown(this);
    }

    @Override
    protected void onProcessResponse(Response response) {

        DownloadLogger.writeLog("开始读取TR文件内容");
        headResponse = new HeadResponse(response, "");

        if (!response.isSuccessful()) {
            DownloadLogger.writeLog("获取TR接口返回错误的Http Code");
            return;
        }
        byte[] trContent = new byte[10];

        String trMD5 = headResponse.getContextMd5();

        String trSegmentMD5 = headResponse.headers().get("X-Pieces-Md5");

        try {
            trContent = response.body().bytes();
            String trFileMD5 = DownloadUtils.getDataMd5(trContent);
            DownloadLogger.writeLog("加密TR文件内容MD5:{}, 头部文件MD5:{}", trFileMD5, trMD5);

            // This check runs on the encrypted bytes, and an empty header skips it. On a mismatch
            // it reports the error and returns without saving, so download.tr.success is never
            // set.
            if (!TextUtils.isEmpty(trMD5) && !trMD5.equals(trFileMD5)) {
                getLog().onDownloadTrMD5Error(mDownloadModel, response, trSource, trMD5, trFileMD5);
                return;
            }

            trContent = TrFileVerifier.decrypt(trContent);
            TrInfo trInfo = TrInfoParser.parse(trContent);
            if (!checkTrLegal2(trInfo)) {
                //检验失败
                DownloadLogger.writeLog("checkTrLegal() 返回false, TR文件校验失败");
                return;
            }
            byte[] pieces = trInfo.getPiecesBlob();
            String segmentMd5 = DownloadUtils.getDataMd5(pieces);

            DownloadLogger.writeLog("明文TR文件分片MD5:{}, 头部分片MD5:{}", segmentMd5, trSegmentMD5);

            // A second check, on the pieces blob taken from the decrypted and parsed file, against
            // the header value.
            if (!TextUtils.isEmpty(trSegmentMD5) && !segmentMd5.equals(trSegmentMD5)) {
                getLog().onDownloadTrMD5Error(mDownloadModel, response, trSource, trSegmentMD5, segmentMd5);
                return;
            }
            // The save comes before the extras, so the success flag and URL are stored only if
            // saving returns without throwing.
            TrFileVerifier.saveTr(mDownloadModel, trType, trContent, pieces);

            mDownloadModel.putExtra("download.tr.piece.md5", segmentMd5, false);
            mDownloadModel.putExtra("download.tr.success", true, false);
            mDownloadModel.putExtra("download.tr.url", trUrl, true);
            DownloadLogger.writeLog("TR文件解析成功");

        } catch (Throwable e) {
            // Only an Error gets the decrypted body logged and the failure callback; any other
            // exception is logged with just its stack trace.
            if (e instanceof Error) {
                String content = new String(TrFileVerifier.decrypt(trContent), Charset.forName("UTF-8"));
                DownloadLogger.writeLog("TR文件解析异常:" + e.getMessage());
                DownloadLogger.writeLog("接口返回内容:" + content);
                getLog().onDownloadTrFileFailure(mDownloadModel, response, trSource, content, e.getMessage());

            } else {
                DownloadLogger.writeLog("tr 下载保存引发异常");
            }
            DownloadLogger.writeLog(Log.getStackTraceString(e));
        }
    }


}
