/*
 * Handles particular HTTP status codes from download requests by changing the task and, for most
 * codes, throwing so the caller's attempt ends. 407 and redirects may return normally, while 412
 * and onCode500 throw whenever a task is given.
 */
package com.download.okhttp;

import com.download.DownloadErrorInterceptor;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.download.okhttp.kidnaps.KidnapException;
import com.download.okhttp.kidnaps.KidnapHelper;
import com.download.okhttp.request.HeadRequest;

import java.io.IOException;

import okhttp3.Response;

public class ResponseCodeHandler {
    /**
     * 下载返回407且Err-Code为9或10时需要回调给接入方
     */
    public static void onCode407(Response response, DownloadTask model) throws IOException {
        if (response == null || model == null) {
            return;
        }
        String errCode = response.header("Err-Code");

        // Other Err-Code values, including none, leave the task unchanged; without an interceptor
        // the task gets status 20.
        if ("10".equals(errCode) || "9".equals(errCode)) {
            DownloadErrorInterceptor errorInterceptor =
                    com.download.DownloadManager.getInstance().getDownloadErrorInterceptor();
            if (errorInterceptor != null) {
                errorInterceptor.onCode(407, model);
            } else {
                model.setStatus(20);
            }
        }
    }

    public static void onCode412(DownloadTask model, DownloadLogger log) throws IOException {
        if (model == null) {
            return;
        }
        //清除etag
        model.setHeaderETag("");
        // Clearing the ETag and deleting files makes the re-queued task start from zero; the throw
        // then ends the current attempt. log must not be null.
        boolean isDelete = model.deleteFiles();
        log.write("服务端返回412, 清空etag, 删除下载文件 {}" +
                ", 取消下载. 重新添加到下载队列", isDelete);
        model.cancel();
        DownloadManager.getInstance().request(model);
        throw new IOException("http code 412");
    }

    public static void onCode500(int code, DownloadTask model) throws IOException {
        if (model != null) {
            // The task is moved to an HTTPS host before throwing, so the next attempt uses it.
            KidnapHelper.kidnapFromHttps(model);
            throw new IOException("http code " + code);
        }
    }

    /**
     * 处理重定向返回码
     */
    public static void onCodeRedirect(DownloadTask model, int code, HeadRequest request) throws IOException {
        if (model == null) {
            return;
        }

        //检测是否需要切换 Dns
        if (!DnsKidnapTuner.allowChangeDns(model)) {
            return;
        }

        //中止任务并抛出劫持异常
        if (request != null) {
            request.abortTask();
        }
        throw new KidnapException("http code " + code);
    }
}
