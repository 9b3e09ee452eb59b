package com.download;

/**
 * What a download is made from: DownloadDbUtils.createDownloadTask reads these.
 */
public interface IDownloadModel {
    /**
     * Expected size of the file; with getDownloadMd5 it describes what should arrive.
     */
    long getDownloadSize();

    String getPackageName();

    String getAppName();

    String getIconUrl();

    String getDownloadUrl();

    String getDownloadMd5();
}
