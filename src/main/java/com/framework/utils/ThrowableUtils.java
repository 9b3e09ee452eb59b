/*
 * Turns throwables into text and rethrows them without a checked signature. buildStackTrace
 * renders a full stack trace as a string, or "" for null. throwActualException rethrows unchecked
 * throwables unchanged and wraps checked ones in a RuntimeException that keeps the message and
 * cause.
 */
package com.framework.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常捕捉工具类
 */
@Deprecated
public class ThrowableUtils {

    public static String buildStackTrace(Throwable e) {
        if (e != null) {
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                return stringWriter.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    public static void throwActualException(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
            throw new RuntimeException(t.getMessage(), t);
        }
    }
}
