/*
 * Bencoded integer wrapping a Long: both encoders emit "i", the decimal digits and "e", so 42
 * becomes "i42e" and -5 becomes "i-5e". Equality and hashing follow the wrapped value.
 */
package com.download.verify.bencoding.types;

import com.download.verify.util.AsciiUtils;

import java.util.ArrayList;

public class BencodedInteger implements IBencodable {

    private final Long value;
    public byte[] blob;

    public BencodedInteger(Long value) {
        this.value = value;
    }

    @Override
    public String bencodedString() {
        return "i" + value + "e";
    }

    @Override
    public byte[] bencode() {
        // Digits come from Long.toString and are converted as ASCII, which covers every character
        // a Long can print.
        byte[] temp = AsciiUtils.stringToAsciiBytes(value.toString());
        ArrayList<Byte> result = new ArrayList<Byte>();

        result.add((byte) 'i');
        for (byte x : temp) {
            result.add(x);
        }
        result.add((byte) 'e');

        byte[] ret = new byte[result.size()];
        for (int i = 0; i < result.size(); i++) {
            ret[i] = result.get(i);
        }
        return ret;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never compares equal.
        if (o == null || BencodedInteger.class != o.getClass()) return false;
        BencodedInteger that = (BencodedInteger) o;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
