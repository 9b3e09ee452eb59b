package com.download.tr.aidl;

import com.download.tr.aidl.DownloadRequestInfo;

/**
 * The TRShare engine's side: the download app hands it a download to run, pause or cancel.
 */
interface IDownloadOperator {
    void changeSo(String libPath);

    int downloadInit(String saveDir);

    int beginDownload(in DownloadRequestInfo info);

    int pauseDownload(in DownloadRequestInfo info);

    int cancelDownload(in DownloadRequestInfo info);

    int destroyDownload();

    int getPid();
}
