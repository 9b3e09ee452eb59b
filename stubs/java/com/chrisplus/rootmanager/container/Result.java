/*
 * Stand-in (stubs/) for the root shell library's result type, which is not served: the status of a
 * root command. Codes up to 100 are successes, codes above 100 failures.
 */
package com.chrisplus.rootmanager.container;

public final class Result {

    /** The command needed a root shell and the device has none. */
    public static final int NO_ROOT = 101;

    private final int statusCode;

    public Result(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
