/*
 * Runs a command and returns its output as text. It falls back to the error stream when standard
 * output is empty, and to the exception message when starting or reading fails.
 */
package com.download.patch;

import android.text.TextUtils;

import com.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    public static String execAndRead(String command) {
        InputStream is = null;
        InputStream err = null;
        try {
            Process pro = Runtime.getRuntime().exec(command);
            is = pro.getInputStream();
            String s = read(is);
            // Stderr is read only when stdout gave nothing, so a command that writes to both
            // returns only stdout.
            if (TextUtils.isEmpty(s)) {
                err = pro.getErrorStream();
                return read(err);
            } else {
                return s;
            }
        } catch (Throwable e) {
            // Some throwables have a null message, so callers can receive null.
            return e.getMessage();
        } finally {
            FileUtils.closeSilent(is, err);
        }

    }

    public static String read(InputStream is) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        StringBuilder sb = new StringBuilder();

        String line;

        while ((line = bufferedReader.readLine()) != null) {
            // Every line, the last included, is followed by "\n", so no output gives "" and a
            // single line "a" gives "a\n".
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

}
