package com.download;

/**
 * A download model that may be a patch of the installed package.
 */
public interface IDownloadPatchModel extends IDownloadModel {
    /**
     * true when the download is a patch of the installed package.
     */
    boolean isPatch();
}
