package com.download.exception;

import java.io.IOException;

/**
 * The server answered 404 for the download URL.
 */
public class ServerFileNotFoundException extends IOException {

    /**
     * The URL becomes the exception message, so logs show which file failed.
     */
    public ServerFileNotFoundException(String url) {
        super(url);
    }
}
