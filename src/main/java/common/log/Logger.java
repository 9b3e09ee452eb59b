package common.log;

import android.util.Log;

/** A small logger for the support widgets: errors only, forwarded to android.util.Log. */
public final class Logger {

    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void e(String msg) {
        // android.util.Log rejects a null message, so null is logged as empty.
        Log.e(TAG, msg == null ? "" : msg);
    }

    public static void e(Throwable t) {
        // The throwable alone is logged, with its stack trace and an empty message.
        Log.e(TAG, "", t);
    }
}
