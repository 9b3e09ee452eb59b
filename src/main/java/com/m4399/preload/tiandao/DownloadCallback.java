/*
 * Turns download-change events into three callbacks. Progress events become onProgress with a
 * whole-number percentage, and status events are routed by the task's status code to onSuccess or
 * onFailure. Subclasses must implement onSuccess, while the other two do nothing unless
 * overridden.
 */
package com.m4399.preload.tiandao;

import com.download.DownloadChangedKind;
import com.download.DownloadChangedListener;
import com.download.DownloadTask;

import java.io.File;

public abstract class DownloadCallback implements DownloadChangedListener {

    /**
     * 下载失败
     */
    public void onFailure(int status, Throwable throwable) {
    }

    /**
     * 下载进度
     */
    public void onProgress(int progress, long current, long total) {

    }

    /**
     * 下载成功
     */
    public abstract void onSuccess(File file);


    @Override
    public void onDownloadChanged(DownloadChangedKind kind, DownloadTask download) {
        if (null == download) return;

        if (kind == DownloadChangedKind.Progess) {
            // Thousandths divided by 10 with integer division gives a whole percent; e.g. 457
            // becomes 45.
            onProgress(download.getThousandProgressNumber() / 10, download.getCurrentBytes(), download.getTotalBytes());
        } else if (kind == DownloadChangedKind.Status) {
            switch (download.getStatus()) {
                case 4: {
                    // The listener is detached before onSuccess so no further events reach this
                    // callback; if the file does not exist, no callback runs at all.
                    download.removeDownloadChangedListener(this);
                    File file = new File(download.getFileName());
                    if (file.exists()) {
                        onSuccess(file);
                    }
                }
                break;
                case 9:
                case 7:
                case 12:
                case 13:
                case 20:
                    // The raw status code is passed on so the subclass can tell these cases apart;
                    // any other status code is ignored.
                    onFailure(download.getStatus(), download.getThrowable());
                    break;
                default:
                    break;

            }

        }
    }

}
