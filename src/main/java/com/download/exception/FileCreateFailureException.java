package com.download.exception;

import java.io.IOException;

/**
 * The download file could not be created after its retries, with the write permission granted.
 */
public class FileCreateFailureException extends IOException {

    /**
     * cause is the last error from creating the file.
     */
    public FileCreateFailureException(Throwable cause) {
        super(cause);
    }
}
