/*
 * IOException subtype for lack of storage space, so any catch of IOException also catches it;
 * constructors delegate directly.
 */
package com.download.exception;

import java.io.IOException;

public class NoSpaceException extends IOException {

    public NoSpaceException() {
        super();
    }

    public NoSpaceException(Throwable cause) {
        super(cause);
    }

    public NoSpaceException(String msg) {
        super(msg);
    }

    public NoSpaceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
