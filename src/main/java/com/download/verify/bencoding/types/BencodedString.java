/*
 * Bencoded byte string: a length prefix that counts bytes, not characters, then ":" and the raw
 * bytes, so "spam" encodes as "4:spam". Equality and hashing compare content, which lets instances
 * act as dictionary keys.
 */
package com.download.verify.bencoding.types;

import com.download.verify.util.AsciiUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class BencodedString implements IBencodable {

    private final byte[] bytes;

    public BencodedString(byte[] bytes) {
        this.bytes = bytes;
    }

    public BencodedString(String str) {
        // Encodes with the platform default charset while toString decodes as UTF-8, so text
        // round-trips only when the default is UTF-8.
        this.bytes = str.getBytes();
    }

    @Override
    public String bencodedString() {
        return bytes.length + ":" + new String(bytes);
    }

    @Override
    public byte[] bencode() {
        String str = Long.toString(bytes.length);
        byte[] strBytes = AsciiUtils.stringToAsciiBytes(str);
        byte[] result = new byte[strBytes.length + 1 + bytes.length];

        // The colon sits right after the digits: for 12 bytes, "12" fills indexes 0-1, the colon
        // index 2, and data starts at 3.
        result[strBytes.length] = (byte) ':';
        System.arraycopy(strBytes, 0, result, 0, strBytes.length);
        for (int i = 0; i < bytes.length; i++) {
            result[i + strBytes.length + 1] = bytes[i];
        }
        return result;
    }

    @Override
    public String toString() {
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public byte[] getData() {
        // Returns the internal array itself, so changing it alters the equality and hash of a key
        // already held in a map.
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BencodedString.class != o.getClass()) return false;
        BencodedString that = (BencodedString) o;
        return Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : 0;
    }
}
