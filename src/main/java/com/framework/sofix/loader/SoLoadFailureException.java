/*
 * Checked exception for a failed native library load that wraps the underlying cause.
 */
package com.framework.sofix.loader;

/**
 * 库加载失败
 */
public class SoLoadFailureException extends Exception {

    public SoLoadFailureException(Throwable throwable) {
        super(throwable);
    }

}
