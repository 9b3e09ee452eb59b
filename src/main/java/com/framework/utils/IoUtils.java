/*
 * Reads an input stream fully into a string.
 */
package com.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String stream2String(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding the whole buffer at once keeps multi-byte UTF-8 characters that were split
            // across reads intact.
            return out.toString("UTF-8");
        } finally {
            // Closes even when reading throws.
            in.close();
        }
    }
}
