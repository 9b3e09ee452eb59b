/*
 * Reads a byte range from a RandomAccessFile and formats it as space-separated hex pairs for
 * inspection; readHex builds on read and reports a failed read as the text "null".
 */
package com.download.patch;

import java.io.IOException;
import java.io.RandomAccessFile;

public class HexFileReader {

    public static byte[] read(RandomAccessFile mRandomAccessFile, long startPos, int length) {
        byte[] result = new byte[length];
        try {
            mRandomAccessFile.seek(startPos);
            // The buffer always holds length bytes; positions this single read does not fill stay
            // zero, and an IOException returns null.
            mRandomAccessFile.read(result, 0, length);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readHex(RandomAccessFile mRandomAccessFile, long startPos, int length) {

        byte[] result = read(mRandomAccessFile, startPos, length);
        if (result == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte aResult : result) {
            int value = aResult & 0xff;
            String hex = Integer.toHexString(value);
            // Each byte becomes a space plus two lowercase digits, so 10 gives " 0a" and -1 gives
            // " ff".
            if (hex.length() == 1) {
                sb.append(" 0");
            } else {
                sb.append(" ");
            }
            sb.append(hex);
        }

        return sb.toString();
    }
}
