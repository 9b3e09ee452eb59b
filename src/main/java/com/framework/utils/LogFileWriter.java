/*
 * Writes log text to a timestamp-prefixed file in the app's external files directory, or in the
 * cache directory when external storage is unavailable. Crash logs are written synchronously on
 * the calling thread, while debug and leak logs are handed to TaskUtil.async. Every path ends in
 * writeLogFile, which appends the text plus a line break and logs any I/O error instead of
 * throwing it.
 */
package com.framework.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileWriter {
    public static void writeCrashLog(Context context, String log) {
        writeLog(context, "Crash.log", log, false);
    }

    public static void writeDebugLog(Context context, String log) {
        writeLog(context, "Debug.log", log, true);
    }

    public static void writeLeakLog(Context context, String log) {
        writeLog(context, "Leak.log", log, true);
    }

    private static void writeLog(final Context context, final String fileName, final String content, boolean isAsync) {
        if (isAsync) {
            TaskUtil.async(new Runnable() {
                @Override
                public void run() {
                    writeLogFile(context, fileName, content);
                }
            });
        }
        else {
            writeLogFile(context, fileName, content);
        }
    }

    /**
     * Writes synchronously under the caller's name, also prefixed with the timestamp.
     */
    public static void writeCrashLog(Context context, String name, String log) {
        LogFileWriter.writeLogFile(context, name, log);
    }

    private static void writeLogFile(Context context, String logName, String log) {
        File dir = context.getExternalFilesDir(null);

        if (dir == null) {
            dir = context.getCacheDir();
        }

        Date date = new Date();
        // The timestamp comes first and the logical name follows it, so files from the same
        // logical log share a suffix, not a prefix.
        String logFileName = new SimpleDateFormat("yyyyMMddHHmmSSS").format(date) + logName;

        BufferedWriter writer = null;
        try {
            File logFile = new File(dir.getPath() + File.separator + logFileName);
            // Opens in append mode, so a write that gets an existing file name adds to that file
            // rather than replacing it.
            FileWriter fileWriter = new FileWriter(logFile, true);
            writer = new BufferedWriter(fileWriter);

            writer.write(log);
            writer.newLine();
            writer.flush();
        } catch (Exception e) {
            Log.e("LoggerUtils", "", e);
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Log.e("LoggerUtils", "", e);
                }
            }
        }
    }
}
