package com.download.exception;

import java.io.IOException;

/**
 * The download file could not be created because the write permission is missing.
 */
public class PermissionDenyException extends IOException {

    /**
     * cause is the error the failed file creation raised.
     */
    public PermissionDenyException(Throwable cause) {
        super(cause);
    }
}
