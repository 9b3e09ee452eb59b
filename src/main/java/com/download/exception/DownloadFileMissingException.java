/*
 * Download error for a missing file; each of the four constructors passes its arguments straight
 * to DownloadException.
 */
package com.download.exception;

public class DownloadFileMissingException extends DownloadException {

    public DownloadFileMissingException() {
        super();
    }

    public DownloadFileMissingException(String msg) {
        super(msg);
    }

    public DownloadFileMissingException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DownloadFileMissingException(Throwable cause) {
        super(cause);
    }

}
