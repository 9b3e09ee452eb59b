/*
 * Holds a download request back according to network state: checkNetworkWithWait stops a request
 * that would run on mobile data against a Wi-Fi-only setting, and waitNetwork polls until the
 * network returns and then re-queues the task. Both loops end once the request is cancelled, and
 * both set task status 12 while no network is available.
 */
package com.download.okhttp;

import android.os.SystemClock;

import com.download.DownloadConfigKey;
import com.download.DownloadTask;
import com.download.okhttp.request.DownloadRequest;
import com.download.log.DownloadLogger;
import com.framework.config.ConfigHelper;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.net.NetworkCheckHandler.NetWorkKind;

public class DownloadNetworkWaiter {

    /**
     * 当前网络环境需要WIFI下载时, 等待是否到达Wifi环境
     */
    public static void checkNetworkWithWait(DownloadRequest request) {
        if (request == null) {
            return;
        }
        DownloadTask model = request.getDownloadModel();
        if (model == null) {
            return;
        }

        // Only the no-network branch loops, polling every two seconds; otherwise the body runs
        // once and breaks, whether or not the request was stopped.
        while (!request.isCancelled()) {
            //无网络,2秒轮询
            if (!NetworkStatusManager.getCurrentNetwork().networkAvalible()) {
                model.setStatus(12);
                SystemClock.sleep(2 * 1000);
                continue;
            }

            //当前为移动网络,并且当前配置为WIFI下载
            if (model.getPriority() != 1
                    && !NetworkStatusManager.getCurrentNetwork().checkIsWifi()
                    && (Boolean) ConfigHelper.getValue(DownloadConfigKey.IS_WIFI_DOWNLOAD)
                    && model.isOnlyWifi() //任务仅限WIFI下载
            ) {

                //取出之前是否已经等待过WIFI
                Integer waitState = (Integer) model.getExtra("wait_wifi_state");
                int waitWifiState = waitState != null ? waitState.intValue() : 0;

                DownloadLogger log = request.getLog();

                // A "wait_wifi_state" of 1 gives status 21; a missing or other value gives status
                // 2 and sets "resume_download" to 1.
                if (waitWifiState == 1) {
                    if (log != null) {
                        log.write("当前为移动网络, WAIT_WIFI_KEY 为1, 进入等待等待WIFI状态");
                    }
                    //进入等待WIFI状态
                    model.setStatus(21, true);
                } else {
                    if (log != null) {
                        log.write("当前为移动网络, WAIT_WIFI_KEY 为0, 进入暂停状态");
                    }
                    model.setStatus(2);
                    model.putExtra("resume_download", Integer.valueOf(1));
                }
                // Cancelling in both cases ends this loop and keeps the download from starting.
                request.cancel();
            }
            break;
        }
    }

    /**
     * 等待网络恢复后重新添加到下载队列
     */
    public static void waitNetwork(DownloadRequest request) {
        if (request == null) {
            return;
        }
        DownloadTask model = request.getDownloadModel();
        if (model == null) {
            return;
        }
        // Polls every three seconds; on HasNet the task is cancelled, set to status 1 and
        // requested again.
        while (!request.isCancelled()) {
            NetWorkKind kind = NetworkCheckHandler.checkNetwork(model);
            if (kind != NetWorkKind.HasNet) {
                model.setStatus(12);
                SystemClock.sleep(3 * 1000);
            } else {
                DownloadLogger.writeLog("网络重新连接, 取消当前任务，重新添加到下载队列末尾");
                model.cancel();
                model.setStatus(1);
                DownloadManager.getInstance().request(model);
                break;
            }
        }
    }
}
