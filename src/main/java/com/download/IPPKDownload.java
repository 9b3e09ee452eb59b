package com.download;

/**
 * A download that brings OBB files along with its package.
 */
public interface IPPKDownload {
    /**
     * The model holding the OBB file list for this download.
     */
    PPKModel getPPKModel();
}
