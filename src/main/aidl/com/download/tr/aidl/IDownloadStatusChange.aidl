package com.download.tr.aidl;

import com.download.tr.aidl.DownloadRequestInfo;

/**
 * The download app's side: the TRShare engine reports a download's progress, end and logs here,
 * and asks it for DNS answers and another host.
 */
interface IDownloadStatusChange {
    void onSuccess(String packageName, String fileName);

    void onFailure(String packageName, int code);

    void notifyProgessChanged(String packageName, long progress);

    String[] lookup(String packageName, String hostname);

    void log(String packageName, int code, String msg);

    DownloadRequestInfo deploy(String packageName);

    void writeFileLog(String packageName, String msg);
}
