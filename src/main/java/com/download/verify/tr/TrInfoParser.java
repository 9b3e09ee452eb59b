/*
 * Parses a decrypted TR byte array with a single cursor, pos, which read moves forward recursively
 * through dictionaries, lists, integers and length-prefixed strings. parse reads one root value,
 * takes its "info" dictionary and wraps it in a TrInfo; any other shape raises an Error. Bytes
 * after the root value are never examined.
 */
package com.download.verify.tr;

import com.download.verify.bencoding.types.BencodedDict;
import com.download.verify.bencoding.types.BencodedInteger;
import com.download.verify.bencoding.types.BencodedList;
import com.download.verify.bencoding.types.BencodedString;
import com.download.verify.bencoding.types.IBencodable;

import java.util.Arrays;

/**
 * Reads a decrypted TR file (bencoding) into Bencoded* values. Malformed input is signalled with an
 * Error, which TrFileRequest reports as a TR parse failure.
 */
public class TrInfoParser {

    private final byte[] data;
    private int pos;

    private TrInfoParser(byte[] data) {
        this.data = data;
    }

    public static TrInfo parse(byte[] decryptedTorrent) {
        IBencodable root = new TrInfoParser(decryptedTorrent).read();
        Object info = root instanceof BencodedDict ? ((BencodedDict) root).find(new BencodedString("info")) : null;
        if (!(info instanceof BencodedDict)) {
            throw new Error("TR file has no info dictionary");
        }
        return new TrInfo((BencodedDict) info);
    }

    private IBencodable read() {
        byte b = next();
        if (b == 'd') {
            BencodedDict dict = new BencodedDict();
            // Each loop stops on 'e', then pos++ skips that byte. peek throws if the data ends
            // before the closing 'e'.
            while (peek() != 'e') {
                IBencodable key = read();
                if (!(key instanceof BencodedString)) {
                    throw new Error("bencoded key is not a string at " + pos);
                }
                dict.add((BencodedString) key, read());
            }
            pos++;
            return dict;
        }
        if (b == 'l') {
            BencodedList list = new BencodedList();
            while (peek() != 'e') {
                list.add(read());
            }
            pos++;
            return list;
        }
        if (b == 'i') {
            return new BencodedInteger(readNumber('e'));
        }
        // Any other lead byte is taken as the first digit of a string length, so the cursor steps
        // back to include it. For "4:spam", the length is 4 and the bytes copied are "spam".
        pos--;
        long length = readNumber(':');
        // Comparing against data.length - pos avoids overflowing pos + length. A negative length
        // such as "-1:" is rejected as well.
        if (length < 0 || length > data.length - pos) {
            throw new Error("bencoded string runs past the end at " + pos);
        }
        int start = pos;
        pos += (int) length;
        return new BencodedString(Arrays.copyOfRange(data, start, pos));
    }

    private long readNumber(char end) {
        int start = pos;
        while (peek() != end) {
            pos++;
        }
        try {
            // pos++ steps past the terminator. For "i42e", "42" is parsed and pos ends just after
            // 'e'; empty digits, as in "ie", fail parseLong and become an Error.
            return Long.parseLong(new String(data, start, pos++ - start, "US-ASCII"));
        } catch (Exception e) {
            throw new Error("bad bencoded number at " + start, e);
        }
    }

    private byte peek() {
        if (pos >= data.length) {
            throw new Error("TR file ends too early");
        }
        return data[pos];
    }

    private byte next() {
        byte b = peek();
        pos++;
        return b;
    }
}
