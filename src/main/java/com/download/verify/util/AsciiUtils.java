package com.download.verify.util;

import java.nio.charset.StandardCharsets;

public class AsciiUtils {

    /**
     * The US-ASCII bytes of a string, such as the digits of a bencoded length or integer.
     */
    public static byte[] stringToAsciiBytes(String value) {
        // Characters outside ASCII become '?', so pass only digits and ASCII text.
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
