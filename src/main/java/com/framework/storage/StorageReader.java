/*
 * Reads the byte layout produced by StorageWriter. The constructor parses an optional key header
 * that maps each name to a type and an offset, then keeps only the data block that follows it.
 * Typed getters look a key up, check its type, seek to its offset and decode the value
 * little-endian. loadNext reads a nested record, framed by the begin marker and an int32 length,
 * and hands a fresh reader over those bytes to an IStorage. Getters and raw reads share the same
 * cursor, so each getter moves it.
 */
package com.framework.storage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据流读取
 */
public class StorageReader {
    private BufferStream stream = null;
    /**
     * Filled only by parseHeader. It stays empty when no key header is present, and then every
     * getter returns its default.
     */
    private Map<String, StorageEntry> entries = new HashMap<String, StorageEntry>();

    private boolean matchBeginMarker() {
        byte[] marker = IStorage.INST_BEGIN;
        int position = stream.getPosition();
        byte[] buffer = new byte[marker.length];
        // Reads as many bytes as the marker has. On a mismatch it rewinds to the saved position so
        // nothing is consumed. On a match the cursor is left just past the marker.
        stream.read(buffer, 0, marker.length);
        for (int i = 0; i < marker.length; i++) {
            if (marker[i] != buffer[i]) {
                stream.seek(position, BufferStream.SeekOrigin.Begin);
                return false;
            }
        }
        return true;
    }

    private boolean hasKeyHeader() {
        byte[] marker = IStorage.HAVE_KEYS;
        for (int i = 0; i < marker.length; i++) {
            // Compares against the start of the raw buffer, not the current position, so a header
            // is recognised only at the beginning of the stream.
            if (marker[i] != stream.buffer[i])
                return false;
        }
        return true;
    }

    private void parseHeader() {
        if (hasKeyHeader()) {
            this.stream.setOffset(IStorage.HAVE_KEYS.length);
            int count = this.readInt32();
            // Stops early if the bytes run out before count entries are read. Each entry is a
            // length-prefixed key, one type byte and an int32 offset. A repeated key overwrites
            // the earlier entry.
            for (int i = 0; i < count && this.remaining() > 0; i++) {
                String key = this.readString();
                byte code = this.readByte();
                int position = this.readInt32();
                StorageEntry entry = new StorageEntry(key, ValueType.valueOf(code), position);
                entries.put(key, entry);
            }
            // The writer recorded offsets relative to the data block, so the bytes after the
            // header are copied into a new stream where those offsets index from 0.
            int position = this.stream.getPosition();
            int length = this.stream.getLength() - position;
            byte[] buffer = new byte[length];
            this.stream.read(buffer, 0, length);
            this.stream = new BufferStream(buffer);
        }
    }

    public boolean getBoolean(String key) {
        StorageEntry entry = this.entries.get(key);
        // A missing key or a different stored type gives false. The other getters likewise return
        // -1, -1.0f or "", so a stored -1 reads the same as an absent key.
        if (entry != null && entry.getType() == ValueType.Boolean) {
            this.stream.seek(entry.getOffset(), BufferStream.SeekOrigin.Begin);
            return this.readBoolean();
        }
        return false;
    }

    public float getFloat(String key) {
        StorageEntry entry = this.entries.get(key);
        if (entry != null && entry.getType() == ValueType.Float) {
            this.stream.seek(entry.getOffset(), BufferStream.SeekOrigin.Begin);
            return this.readFloat();
        }
        return -1.0f;
    }

    public Short getInt16(String key) {
        StorageEntry entry = this.entries.get(key);
        if (entry != null && entry.getType() == ValueType.Int16) {
            this.stream.seek(entry.getOffset(), BufferStream.SeekOrigin.Begin);
            return this.readInt16();
        }
        return (short) -1;
    }

    public Integer getInt32(String key) {
        StorageEntry entry = this.entries.get(key);
        if (entry != null && entry.getType() == ValueType.Int32) {
            this.stream.seek(entry.getOffset(), BufferStream.SeekOrigin.Begin);
            return this.readInt32();
        }
        return -1;
    }

    public Long getInt64(String key) {
        StorageEntry entry = this.entries.get(key);
        if (entry != null && entry.getType() == ValueType.Int64) {
            this.stream.seek(entry.getOffset(), BufferStream.SeekOrigin.Begin);
            return this.readInt64();
        }
        return -1L;
    }

    public String getString(String key) {
        StorageEntry entry = this.entries.get(key);
        if (entry != null && entry.getType() == ValueType.String) {
            this.stream.seek(entry.getOffset(), BufferStream.SeekOrigin.Begin);
            return this.readString();
        }
        return "";
    }

    public void loadNext(IStorage storage) {
        if (storage == null)
            return;
        if (!matchBeginMarker())
            return;
        int length = this.readInt32();
        // A negative length, or a length beyond the remaining bytes, makes it return without
        // loading. By then the marker and length have already been consumed.
        if (length < 0 || length > this.remaining())
            return;
        byte[] buffer = new byte[length];
        this.read(buffer, 0, length);
        // The nested bytes get their own reader, which parses any key header written by the nested
        // writer.
        StorageReader reader = new StorageReader(new BufferStream(buffer));
        storage.load(reader);
    }

    public int read(byte[] dst, int dstOffs, int length) {
        return this.stream.read(dst, dstOffs, length);
    }

    public Boolean readBoolean() {
        // Only a byte of exactly 1 is true. Any other byte, including the -1 returned at the end
        // of the stream, gives false.
        return this.stream.readByte() == 1;
    }

    public byte readByte() {
        return this.stream.readByte();
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        this.stream.read(bytes, 0, length);
        return bytes;
    }

    public char readChar() {
        if (this.stream != null)
            return (char) this.stream.readByte();
        return '\0';
    }

    public char[] readChars(int length) {
        // Reads length bytes and decodes them as UTF-8, so the number of chars returned can differ
        // from length.
        byte[] buffer = new byte[length];
        this.stream.read(buffer, 0, length);
        char[] chars = null;
        try {
            String charValue = new String(buffer, 0, length, "UTF-8");
            chars = charValue.toCharArray();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return chars;
    }

    public Float readFloat() {
        if (this.stream != null) {
            byte[] bytes = new byte[4];
            this.stream.read(bytes, 0, 4);
            // Little-endian assembly of the IEEE bits, matching StorageWriter.write(float). For
            // example, bytes 00 00 80 3F give 1.0f.
            return Float.intBitsToFloat(((0xFF & bytes[0])) | (((0xFF & bytes[1])) << 8)
                    | (((0xFF & bytes[2])) << 16) | (((0xFF & bytes[3])) << 24));
        }
        return -1.0f;
    }

    public Short readInt16() {
        short int16 = -1;
        if (this.stream != null) {
            byte[] bytes = new byte[2];
            this.stream.read(bytes, 0, 2);
            // Low byte first: bytes 0x34, 0x12 give 0x1234, which is 4660.
            int16 = (short) ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
        }
        return int16;
    }

    public Integer readInt32() {
        if (this.stream != null) {
            byte[] bytes = new byte[4];
            this.stream.read(bytes, 0, 4);
            // Low byte first: bytes 0x10, 0x27, 0, 0 give 0x2710, which is 10000.
            return bytes[0] & 0xFF | 0
                    | (bytes[1] & 0xFF) << 8
                    | (bytes[2] & 0xFF) << 16
                    | (bytes[3] & 0xFF) << 24;
        }
        return -1;
    }

    public Long readInt64() {
        long int64 = -1;
        if (this.stream != null) {
            byte[] bytes = new byte[8];
            this.stream.read(bytes, 0, 8);
            int64 = 0;
            for (int i = 0; i < 8; i++) {
                // Byte i is placed at bit position 8*i, so byte 0 is the least significant.
                int64 |= ((long) (bytes[i] & 0xff)) << (8 * i);
            }
        }
        return int64;
    }

    public String readString() {
        if (this.stream != null) {
            // Expects an int32 byte-count prefix, as written by StorageWriter.write(String). A
            // count that is zero, negative or larger than the remaining bytes yields "", and then
            // only the prefix has been consumed.
            int length = this.readInt32();
            if (length > 0 && length <= this.remaining()) {
                try {
                    byte[] buffer = new byte[length];
                    this.stream.read(buffer, 0, length);
                    return new String(buffer, 0, length, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    private int remaining() {
        return this.stream.getLength() - this.stream.getPosition();
    }

    /**
     * A null stream leaves no stream and no entries. Otherwise the header is parsed immediately,
     * so the getters work right after construction.
     */
    public StorageReader(BufferStream stream) {
        if (stream != null) {
            this.stream = stream;
            this.parseHeader();
        }
    }
}
