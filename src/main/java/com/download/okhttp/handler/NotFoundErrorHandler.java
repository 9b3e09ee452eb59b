/*
 * Reacts to ServerFileNotFoundException using the task's extras, which record its DNS type and
 * host kind. A task still on local DNS with the default host, when DnsKidnapTuner allows it, is
 * moved to ALDns plus the HTTPS host and re-queued. In every other case the handler marks the file
 * as not found on the server, resets the DNS extra to local, sets status 7 and cancels the task.
 */
package com.download.okhttp.handler;

import com.download.DownloadTask;
import com.download.exception.ServerFileNotFoundException;
import com.download.log.DownloadLogger;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.framework.models.DnsType;
import com.download.okhttp.request.DownloadRequest;

public class NotFoundErrorHandler extends AbstractErrorHandler {

    @Override
    protected boolean handle(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                             Throwable e) {
        int kindHostOperate = downloadTask.getExtra("download.dns.kidnap.host.key", DnsKidnapTuner.HostKind.DefaultHost.getValue());
        int httpDns = downloadTask.getExtra("download.open.http.dns", DnsType.LocalDns.getValue());
        // 当前为LocalDns 进行一次dns切换
        if (httpDns == DnsType.LocalDns.getValue() &&
                kindHostOperate == DnsKidnapTuner.HostKind.DefaultHost.getValue()
                && DnsKidnapTuner.allowChangeDns(downloadTask)) {
            log.write("下载地址404, 当前为LocalDns 进行一次dns切换, 切换为 DnsType.ALDns 和 Https域名");
            downloadTask.putExtra("download.open.http.dns", DnsType.ALDns.getValue());
            DnsKidnapTuner.HostKind.EnableHTTPS.getHostChanger().changeHost(downloadTask);
            cancelAndRestart(downloadTask);
        } else {
            log.write("下载地址404 当前DNS 为 {}, 不进行dns切换, 直接显示网络错误", DnsType.valueOf(httpDns));
            downloadTask.putExtra("download.server.file.not.found", true, true);
            // Resetting to LocalDns means a later attempt starts again from local DNS.
            downloadTask.putExtra("download.open.http.dns", DnsType.LocalDns.getValue());
            downloadTask.setStatus(7);
            downloadTask.cancel();
        }
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return throwable instanceof ServerFileNotFoundException;
    }
}
