/*
 * Contract that each registered error handler implements; the registry stops at the first handler
 * returning true.
 */
package com.download.okhttp.handler;

import com.download.okhttp.request.DownloadRequest;

public interface Handler {

    /**
     * 处理异常
     *
     * @return true 表示处理成功
     */
    boolean handle(DownloadRequest downloadRequest, Throwable e, String msg);
}
