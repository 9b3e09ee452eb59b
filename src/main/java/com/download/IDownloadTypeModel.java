package com.download;

/**
 * A download model that names its TR id and its DownloadImplType value.
 */
public interface IDownloadTypeModel extends IDownloadModel {
    String getTorrentId();

    /**
     * A DownloadImplType value; its valueOf reads unknown values as OKHttp.
     */
    int getDownloadImplType();
}
