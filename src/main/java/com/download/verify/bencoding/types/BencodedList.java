/*
 * Ordered bencoded list: both encoders write "l", each element's own encoding in insertion order,
 * then "e", so a list holding 7 and "ab" encodes as "li7e2:abe".
 */
package com.download.verify.bencoding.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BencodedList implements IBencodable {

    private final List<IBencodable> items = new LinkedList<IBencodable>();
    public byte[] blob;

    @Override
    public String bencodedString() {
        StringBuilder buf = new StringBuilder();
        buf.append("l");
        Iterator<IBencodable> iterator = items.iterator();
        while (iterator.hasNext()) {
            IBencodable val = iterator.next();
            buf.append(val.bencodedString());
        }
        buf.append("e");
        return buf.toString();
    }

    @Override
    public byte[] bencode() {
        // Collected into a boxed list first because the combined length of the nested encodings is
        // known only after encoding them; an empty list yields "le".
        ArrayList<Byte> result = new ArrayList<Byte>();
        result.add((byte) 'l');

        Iterator<IBencodable> iterator = items.iterator();
        while (iterator.hasNext()) {
            IBencodable val = iterator.next();
            byte[] encoded = val.bencode();
            for (byte b : encoded) result.add(b);
        }
        result.add((byte) 'e');


        byte[] ret = new byte[result.size()];
        for (int i = 0; i < result.size(); i++) {
            ret[i] = result.get(i);
        }

        return ret;
    }

    public void add(IBencodable val) {
        items.add(val);
    }

    /**
     * Iterates the live list, so adding elements during that iteration throws
     * ConcurrentModificationException.
     */
    public Iterator<IBencodable> getIterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("(");

        // Elements are joined inside the parentheses with no separator.
        for (Object x : items) {
            buf.append(x.toString());
        }
        buf.append(") ");

        return buf.toString();
    }
}
