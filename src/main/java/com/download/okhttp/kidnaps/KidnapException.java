/*
 * IOException subtype that checkKidnap throws after moving a task to another host.
 */
package com.download.okhttp.kidnaps;

import java.io.IOException;

/**
 * 劫持异常
 */

public class KidnapException extends IOException {

    public KidnapException(String message) {
        super(message);
    }

}
