package com.download.exception;

/**
 * An unchecked download failure; the request layer lets it pass without restoring the retry count.
 */
public class DownloadException extends RuntimeException {

    /**
     * Being unchecked, it escapes catch blocks written for IOException.
     */
    public DownloadException() {
        super();
    }

    public DownloadException(String msg) {
        super(msg);
    }

    public DownloadException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
