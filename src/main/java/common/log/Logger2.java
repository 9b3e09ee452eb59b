/*
 * Every static call goes to one shared Tagged instance, so both entry points use the same format
 * helper before reaching android.util.Log. That helper turns a null message into an empty string.
 * It returns the message unchanged when no args are given, and falls back to the raw message if
 * String.format throws, so a bad pattern cannot break the logging call. The overloads that take
 * only a Throwable log an empty message with the exception attached.
 */
package common.log;

import android.util.Log;

/**
 * The framework's logger: static v/d/i/w/e calls with a format string, forwarded to
 * android.util.Log under one tag, and {@link #tag(String)} for a logger with its own tag.
 * A message is formatted only when args are given, since some messages hold a literal '%'.
 */
public final class Logger2 {

    private static final String DEFAULT_TAG = "Logger2";

    private static final Tagged DEFAULT = new Tagged(DEFAULT_TAG);

    private Logger2() {
    }

    public static Tagged tag(String tag) {
        // A null tag falls back to the default tag; each call makes a new Tagged, and none are
        // cached.
        return new Tagged(tag == null ? DEFAULT_TAG : tag);
    }

    public static void v(String msg, Object... args) {
        DEFAULT.v(msg, args);
    }

    public static void d(String msg, Object... args) {
        DEFAULT.d(msg, args);
    }

    public static void d(Throwable t, String msg, Object... args) {
        DEFAULT.d(t, msg, args);
    }

    public static void i(String msg, Object... args) {
        DEFAULT.i(msg, args);
    }

    public static void i(Throwable t) {
        DEFAULT.i(t, "");
    }

    public static void w(String msg, Object... args) {
        DEFAULT.w(msg, args);
    }

    public static void w(Throwable t) {
        DEFAULT.w(t, "");
    }

    public static void w(Throwable t, String msg, Object... args) {
        DEFAULT.w(t, msg, args);
    }

    public static void e(String msg, Object... args) {
        DEFAULT.e(msg, args);
    }

    public static void e(Throwable t) {
        DEFAULT.e(t, "");
    }

    public static void e(Throwable t, String msg, Object... args) {
        DEFAULT.e(t, msg, args);
    }

    /**
     * Package-private so Tagged, which does all the writing, can share it.
     */
    static String format(String msg, Object... args) {
        if (msg == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        // Example: format("%d files", "x") throws IllegalFormatConversionException, a
        // RuntimeException, so "%d files" is logged as written.
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    /** A logger writing under one tag; the same calls as Logger2's static ones. */
    public static final class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void v(String msg, Object... args) {
            Log.v(tag, format(msg, args));
        }

        public void d(String msg, Object... args) {
            Log.d(tag, format(msg, args));
        }

        public void d(Throwable t, String msg, Object... args) {
            Log.d(tag, format(msg, args), t);
        }

        public void i(String msg, Object... args) {
            Log.i(tag, format(msg, args));
        }

        public void i(Throwable t, String msg, Object... args) {
            Log.i(tag, format(msg, args), t);
        }

        public void w(String msg, Object... args) {
            Log.w(tag, format(msg, args));
        }

        public void w(Throwable t, String msg, Object... args) {
            Log.w(tag, format(msg, args), t);
        }

        public void e(String msg, Object... args) {
            Log.e(tag, format(msg, args));
        }

        public void e(Throwable t, String msg, Object... args) {
            Log.e(tag, format(msg, args), t);
        }
    }
}
