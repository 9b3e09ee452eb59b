/*
 * Declares static native download calls: init with a level, then begin, pause and cancel per
 * request, and destroy. Each call returns an int.
 */
package com.zenveza;

public class DownloadNativeApi {
    public static native int downloadInit(String level);

    public static native int beginDownload(IDownloadRequest request);

    public static native int pauseDownload(IDownloadRequest request);

    public static native int cancelDownload(IDownloadRequest request);

    public static native int destroyDownload();
}
