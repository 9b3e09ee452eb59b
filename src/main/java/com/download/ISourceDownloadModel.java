package com.download;

/**
 * A download model that sets the task's source kind (DownloadSourceKind).
 */
public interface ISourceDownloadModel extends IDownloadModel {
    /**
     * A DownloadSourceKind value for the task's source kind.
     */
    int getDownloadSource();
}
