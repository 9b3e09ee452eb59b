package com.download;

/**
 * Told of each change of a download task: added, removed, progress, status and install steps.
 */
public interface DownloadChangedListener {
    /**
     * kind says what changed; task carries the task's current state.
     */
    void onDownloadChanged(DownloadChangedKind kind, DownloadTask task);
}
