/*
 * Bencoded dictionary whose entries keep insertion order. bencode and bencodedString write "d",
 * then each key followed by its value in that order, then "e", handing each element to its own
 * encoder.
 */
package com.download.verify.bencoding.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * @des 用bytes实现
 */
public class BencodedDict implements IBencodable {

    public byte[] blob;
    /**
     * Keys match by byte content through BencodedString.equals, and LinkedHashMap keeps
     * first-insertion order, so output is sorted by key only if entries were added sorted.
     */
    private final Map<BencodedString, IBencodable> entries = new LinkedHashMap<>();

    @Override
    public String bencodedString() {

        StringBuilder buf = new StringBuilder();
        buf.append("d");

        Set<Entry<BencodedString, IBencodable>> set = entries.entrySet();
        Iterator<Entry<BencodedString, IBencodable>> iterator = set.iterator();

        while (iterator.hasNext()) {
            Entry<BencodedString, IBencodable> entry = iterator.next();
            buf.append(entry.getKey().bencodedString());
            buf.append(entry.getValue().bencodedString());
        }
        buf.append("e");

        return buf.toString();
    }

    @Override
    public byte[] bencode() {

        // Bytes are gathered in a boxed list because the total size is known only after every
        // child is encoded, then copied into an array; an empty dict yields the two bytes "de".
        ArrayList<Byte> result = new ArrayList<Byte>();
        result.add((byte) 'd');

        Set<Entry<BencodedString, IBencodable>> set = entries.entrySet();
        Iterator<Entry<BencodedString, IBencodable>> iterator = set.iterator();

        while (iterator.hasNext()) {
            Entry<BencodedString, IBencodable> entry = iterator.next();
            byte[] key = entry.getKey().bencode();
            byte[] value = entry.getValue().bencode();
            for (byte x : key) result.add(x);
            for (byte x : value) result.add(x);
        }
        result.add((byte) 'e');

        byte[] ret = new byte[result.size()];
        for (int i = 0; i < result.size(); i++) {
            ret[i] = result.get(i);
        }
        return ret;
    }

    public void add(BencodedString key, IBencodable value) {
        // A repeated key replaces the value but keeps the key's original position.
        entries.put(key, value);
    }

    /**
     * Returns null when the key is absent.
     */
    public Object find(BencodedString key) {
        return entries.get(key);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("\n[\n");

        Set<Entry<BencodedString, IBencodable>> set = entries.entrySet();
        Iterator<Entry<BencodedString, IBencodable>> iterator = set.iterator();

        while (iterator.hasNext()) {
            Entry<BencodedString, IBencodable> entry = iterator.next();
            buf.append(entry.getKey()).append(" :: ").append(entry.getValue()).append("\n");
        }
        buf.append("]");

        return buf.toString();
    }
}
