/*
 * Keeps an in-memory, capped list of formatted debug messages and also forwards each message to
 * Logger2. The log methods turn their arguments into text through toString, which has special
 * cases for throwables, arrays, intents and bundles. appendLog then stamps each message with time,
 * thread and elapsed time and stores it. The logTraceFunc methods add the calling method's
 * location, but only while LOGFUNC_ENABLE is set. getLog drains the buffer into one string, and
 * writeToFile writes that string to the app's logs directory on a background thread. The logcat
 * helpers copy the process log into the buffer.
 */
package com.framework.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import common.log.Logger2;

public class DebugLogger {

    /**
     * Shared by every static method; each method that touches it is synchronized on the class,
     * which keeps additions, trimming and draining from interleaving.
     */
    private static ArrayList<String> logBuffer = new ArrayList<>();
    /**
     * The pattern embeds the process id, captured once when the class loads, as a literal number
     * after the time.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS " + android.os.Process.myPid());
    /**
     * Time of the previous tail append, used to print the gap between consecutive messages; it
     * starts at 0, so the first gap is the full epoch time.
     */
    private static long lastLogTime = 0;

    /**
     * Gates both the caller tracing in logCaller and dumpLogFile; plain log calls ignore it.
     */
    public static boolean LOGFUNC_ENABLE = false;

    /**
     * atHead inserts the bare message at the front with no timestamp; otherwise the message is
     * stamped and appended. A null or empty argument list does nothing, and any exception is
     * swallowed.
     */
    private static synchronized void appendLog(boolean atHead, Object...objects) {
        try {
            if (null != objects && objects.length > 0) {
                StringBuilder sb = new StringBuilder(objects.length * 20);
                for (Object obj : objects) {
                    sb.append(toString(obj));
                }

                String msg = sb.toString();
                Logger2.d(msg);

                if (atHead) {
                    logBuffer.add(0, msg);
                } else {
                    // Skips a message whose text is already contained in the last buffered entry,
                    // but only once more than one entry is buffered.
                    if(logBuffer.size() > 1 && logBuffer.get(logBuffer.size() - 1).contains(msg)) {
                        return;
                    }

                    StringBuilder sb2 = new StringBuilder(msg.length() + 50);
                    Date date = new Date();
                    long now = date.getTime();
                    String spendTime = Long.toString(now - lastLogTime);
                    sb2.append(timeFormat.format(date)).append("-").append(android.os.Process.myTid()).append(" ").append(spendTime);
                    // Pads the elapsed time to four characters: a 7 ms gap gives "7" plus three
                    // spaces, then "ms"; gaps of four or more digits get no padding.
                    for (int i = 4 - spendTime.length(); i > 0; i--) {
                        sb2.append(" ");
                    }
                    sb2.append("ms ").append(msg);
                    lastLogTime = now;

                    logBuffer.add(sb2.toString());
                }
                // Keeps at most 2000 entries by removing the entry at index 0 after each addition.
                if (logBuffer.size() > 2000) {
                    logBuffer.remove(0);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Wraps the single argument in an array so that the varargs overload treats an array argument
     * as one object instead of spreading it.
     */
    public static synchronized void log(Object obj) {
        log(new Object[]{obj});
    }

    public static synchronized void log(Object ...objects) {
        appendLog(false, objects);
    }

    public static synchronized void logHead(Object ...objects) {
        appendLog(true, objects);
    }

    public static synchronized void logTrace(Object obj) {
        appendLog(false, obj);
    }

    public static void logTraceFunc() {
        logCaller(null, "", 1);
    }
    public static void logTraceFunc(String obj) {
        logCaller(null, obj, 1);
    }

    public static void logTraceFunc(Object obj) {
        logCaller(obj, "", 1);
    }

    public static void logTraceFunc(Object thisObject, String addition) {
        logCaller(thisObject, addition, 1);
    }

    /**
     * superLevel picks the stack frame to report; with the fixed call path through a logTraceFunc
     * overload it gives index 4. Adding another wrapper layer shifts which frame is read.
     */
    private static void logCaller(Object thisObject, String addition, int superLevel) {
        if (LOGFUNC_ENABLE) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StackTraceElement e = trace[superLevel + 2 + 1];
            StringBuilder obj = new StringBuilder();

            if (null != thisObject) {
                final String thisName = thisObject.getClass().getSimpleName();
                // The object's class name and hash code are added only when the frame's file name
                // does not already contain that class name.
                if (!e.getFileName().contains(thisName)) {
                    obj.append(thisName).append(thisObject.hashCode()).append(" ");
                }
            }

            obj.append(e.getFileName().replace(".java", "")).append(".").append(e.getMethodName()).append("(" + e.getLineNumber() + ") ").append(addition);
            logTrace(obj.toString());
        }
    }

    /**
     * Always returns text rather than throwing: a failure during formatting returns the failure's
     * stack trace. Below Ice Cream Sandwich it returns an empty string for everything.
     */
    public static String toString(Object object) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "";
        }
        if (object == null) return "null";
        try {
            if (object instanceof Throwable) {
                return Log.getStackTraceString((Throwable) object);
            }
            if (object.getClass().isArray()) {
                StringBuilder sb = new StringBuilder("{");
                int i = Array.getLength(object);
                for (int idx = 0; idx < i; ++idx) {
                    Object value = Array.get(object, idx);
                    // A null element prints as its index followed by null, so {"a", null} gives
                    // {a,1null,} with a trailing comma.
                    sb.append(value == null ? idx + "null" : value.toString());
                    sb.append(",");
                }
                sb.append("}");
                return sb.toString();
            }
            if (object instanceof Intent) {
                StringBuilder s = new StringBuilder(object.toString());
                // Recurses into the extras Bundle; a missing Bundle prints as null.
                s.append(",action:").append(((Intent) object).getAction()).append(", extras:").append(toString(((Intent) object).getExtras()));
                return s.toString();
            }
            if (object instanceof Bundle) {
                StringBuilder sb = new StringBuilder();
                Bundle bundle = (Bundle) object;
                Set<String> keys;
                try {
                    keys = bundle.keySet();
                    if (keys == null) {
                        return "bundle.keySet() return null";
                    }
                } catch (Throwable tr) {
                    return "bundle.keySet() error " + tr.getMessage();
                }
                for (String key : keys) {
                    Object value = bundle.get(key);
                    if (value instanceof Intent) {
                        ((Intent) value).setExtrasClassLoader(bundle.getClassLoader());
                    } else {
                        if (value instanceof Bundle) {
                            ((Bundle) value).setClassLoader(bundle.getClassLoader());
                        }
                    }
                    sb.append("{ ").append(key).append(":").append(toString(value)).append("}");
                }

            }
            return object.toString();
        } catch (Throwable tr) {
            return toString(tr);
        }
    }

    /**
     * Reading empties the buffer, so a second call straight after returns an empty string.
     */
    public static synchronized String getLog() {
        StringBuilder buffer = new StringBuilder(logBuffer.size() * 15);

        for (String log: logBuffer) {
            buffer.append(log);
            buffer.append("\n");
        }

        clear();

        return buffer.toString();
    }

    public static synchronized void clear() {
        logBuffer.clear();
    }

    public static File getLogDir() {
        // Creates the logs folder under the app's external files directory on first use.
        File dir = new File(AppContext.getApplication().getExternalFilesDir(""), "logs");
        if(!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    public static void clearLogcat() {
        try {
            // Clears the system log buffer; errors go into this logger's own buffer.
            Runtime.getRuntime().exec("logcat -c");
        } catch (Throwable e) {
            log(e);
        }
    }

    public static void getLogcat() {
        try {
            Process mLogcatProc = null;
            BufferedReader reader = null;
            // Dumps the current logcat contents once; the loop reads until the process output
            // ends.
            mLogcatProc = Runtime.getRuntime().exec("logcat -d");
            reader = new BufferedReader(new InputStreamReader(
                    mLogcatProc.getInputStream(), "UTF-8"));
            String line = null;

            StringBuilder bufferLog = new StringBuilder("logcat: \n");
            while ((line = reader.readLine()) != null) {
                bufferLog.append(line).append("\n");

                // Once the text passes 80000 characters, the oldest line is dropped each time
                // another line is added, so roughly the newest 80000 characters remain.
                if (bufferLog.length() > 80000) {
                    int idx = bufferLog.indexOf("\n");
                    if (idx > 0) {
                        bufferLog.delete(0, idx + 1);
                    }
                }
            }

            log(bufferLog.toString());

            // Clears logcat after copying, so the next dump holds only newer lines.
            clearLogcat();
        } catch (Throwable e) {
            log(e);
        }
    }

    /**
     * Runs on a new thread, and getLog there drains the buffer, so messages logged after the
     * thread reads it go to the next dump. The file is written with false as the last argument of
     * FileUtils.writeToFile.
     */
    public static void writeToFile(final String fileName) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = DebugLogger.getLogDir();
                    FileUtils.writeToFile(new File(dir, fileName), DebugLogger.getLog(), false);
                } catch (Throwable e) {
                    Logger2.e(e);
                }
            }
        });
        t.start();
    }

    public static void dumpLogFile(String fileName) {
        if (LOGFUNC_ENABLE) {
            writeToFile(fileName);
        }
    }
}
