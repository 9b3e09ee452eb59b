package com.download;

/**
 * A download model that carries a statistics flag.
 */
public interface IAppDownloadModel extends IDownloadModel {
    /**
     * The statistics flag carried with this model's download.
     */
    String getStatFlag();
}
