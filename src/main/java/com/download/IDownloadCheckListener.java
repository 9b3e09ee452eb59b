package com.download;

/**
 * Told when a checked download is started or cancelled.
 */
public interface IDownloadCheckListener {
    /**
     * Called when the checked download goes ahead.
     */
    void onStartDownload();

    /**
     * Called when the check ends without starting the download.
     */
    void onCancelDownload();
}
