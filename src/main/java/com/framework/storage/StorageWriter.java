/*
 * Builds the byte layout that StorageReader parses. The put methods record each key with its type
 * and the current position, then write the value. The write overloads encode values little-endian
 * into one BufferStream. toArray prepends a key header whenever any put was used, and saveNext
 * embeds the full output of another IStorage, framed by the begin marker and its int32 length.
 */
package com.framework.storage;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 写数据对象
 */
public class StorageWriter {

    private BufferStream stream = null;
    /**
     * Offsets stored here are positions in the data stream before any header is added, which is
     * why StorageReader strips the header before seeking.
     */
    private Map<String, StorageEntry> entries = new HashMap<String, StorageEntry>();

    public StorageWriter() {
        this.stream = new BufferStream();
    }

    /**
     * 将写入位置移动到起始处
     */
    public void flush() {
        if (this.stream != null)
            this.stream.flush();
    }

    /**
     * 返回写入流的当前位置
     */
    public int postion() {
        if (this.stream != null) {
            return this.stream.getPosition();
        }
        // Returns -1 only when the writer was built without a stream.
        return -1;
    }

    /**
     * 存入short类型数据
     */
    public void put(String key, short value) {
        // The position is taken before the value is written, so the offset points at the value's
        // first byte. Putting the same key again replaces the entry, but the earlier bytes remain
        // in the stream.
        int position = this.postion();
        StorageEntry entry = new StorageEntry(key, ValueType.Int16, position);
        this.entries.put(key, entry);
        this.write(value);
    }

    /**
     * 组件的存储数据方法，用于保存组件数据
     */
    public void saveNext(IStorage storage) {
        if (storage == null)
            return;
        // The nested storage writes into its own writer, so its keys and header stay separate from
        // this writer's.
        StorageWriter writer = new StorageWriter();
        storage.save(writer);
        byte[] bytes = writer.toArray();
        // Marker, then int32 length, then the bytes: the framing that StorageReader.loadNext
        // checks.
        this.write(IStorage.INST_BEGIN);
        this.write(bytes.length);
        this.write(bytes);
        writer.flush();
    }

    /**
     * 将写入位置相对当前位置偏移
     */
    public void seek(int offset) {
        if (this.stream != null) {
            // Relative move. BufferStream.seek clamps it to the current length, so it cannot move
            // the cursor past written data.
            this.stream.seek(offset, BufferStream.SeekOrigin.Current);
        }
    }

    /**
     * 将流数据转换成二进制字节数组
     */
    public byte[] toArray() {
        if (this.stream != null) {
            byte[] bytes = this.stream.toArray();
            int entriesSize = this.entries.size();
            if (entriesSize > 0) {
                // Header layout: marker, int32 key count, then for each key a length-prefixed
                // string, one type byte and an int32 offset, followed by the data bytes. HashMap
                // order does not matter because the reader stores entries by key.
                StorageWriter writer = new StorageWriter(); //数据区块
                writer.write(IStorage.HAVE_KEYS);           //标识
                writer.write(entriesSize);                  //Key数量
                for (StorageEntry entry : entries.values()) {
                    writer.write(entry.getKey());
                    writer.write(entry.getType().getValue());
                    writer.write(entry.getOffset());
                }
                writer.write(bytes);
                bytes = writer.stream.toArray();
            }
            // Without any put call these are the raw stream bytes, or null if nothing was written.
            return bytes;
        }
        return null;
    }

    /**
     * 将整个字节数组写入流数据
     */
    public void write(byte[] source) {
        this.write(source, 0, source.length);
    }

    /**
     * 将字符串的UTF-8字节写入流中，不写长度
     */
    public void writeString(String value) {
        // No length prefix is written, unlike write(String), so readString cannot read this back.
        // A null or empty value writes nothing.
        if (value != null) {
            try {
                byte[] bytes = value.getBytes("UTF-8");
                if (bytes.length > 0)
                    this.write(bytes);
            } catch (UnsupportedEncodingException e) {
                e.fillInStackTrace();
            }
        }
    }

    public void write(byte[] source, int srcOffs, int length) {
        if (source != null) {
            if (this.stream != null) {
                this.stream.write(source, srcOffs, length);
            }
        }
    }

    /**
     * 向字节流中写入一字节
     */
    public void write(byte value) {
        if (this.stream != null) {
            this.stream.writeByte(value);
        }
    }

    /**
     * A null argument leaves the stream null, so every write is skipped and postion returns -1.
     */
    public StorageWriter(BufferStream stream) {
        if (stream != null)
            this.stream = stream;
    }

    /**
     * 存入int类型数据
     */
    public void put(String key, int value) {
        int position = this.postion();
        StorageEntry entry = new StorageEntry(key, ValueType.Int32, position);
        this.entries.put(key, entry);
        this.write(value);
    }

    /**
     * 以低位在前的顺序写入short类型数据
     */
    public void write(short value) {
        // Low byte first: 4660 (0x1234) becomes 0x34, 0x12.
        this.write(new byte[]{(byte) value, (byte) (value >> 8)});
    }

    /**
     * 以低位在前的顺序写入int类型数据
     */
    public void write(int value) {
        // Low byte first: 10000 (0x2710) becomes 0x10, 0x27, 0, 0.
        this.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * 以低位在前的顺序写入long类型数据
     */
    public void write(long value) {
        byte[] bytes = new byte[8];
        // For 0 the array stays all zeros, so eight zero bytes are still written.
        if (value != 0L) {
            for (int i = 0; i < 8; i++) {
                bytes[i] = (byte) ((value >>> (8 * i)) & 0xff);
            }
        }
        this.write(bytes);
    }

    /**
     * 存入字符串数据
     */
    public void put(String key, String value) {
        int position = this.postion();
        StorageEntry entry = new StorageEntry(key, ValueType.String, position);
        this.entries.put(key, entry);
        // Stored with an int32 length prefix. A null or empty value is stored as length 0 and
        // reads back as "".
        this.write(value);
    }

    /**
     * 写入float类型数据
     */
    public void write(float value) {
        int intBits = Float.floatToIntBits(value);
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The first loop fills the bytes high byte first. The swap below reverses them, so
            // 1.0f (bits 0x3F800000) is written as 00 00 80 3F.
            src[i] = (byte) (intBits >> (24 - i * 8));
        }
        byte[] bytes = new byte[src.length];
        System.arraycopy(src, 0, bytes, 0, src.length);
        int length = bytes.length;
        for (int i = 0; i < length / 2; i++) //交换顺序，转为低位在前
        {
            byte temp = bytes[i];
            bytes[i] = bytes[length - i - 1];
            bytes[length - i - 1] = temp;
        }
        this.write(bytes);
    }

    /**
     * 存入long类型数据
     */
    public void put(String key, long value) {
        int position = this.postion();
        StorageEntry entry = new StorageEntry(key, ValueType.Int64, position);
        this.entries.put(key, entry);
        this.write(value);
    }


    /**
     * 存入float类型数据
     */
    public void put(String key, float value) {
        int position = this.postion();
        StorageEntry entry = new StorageEntry(key, ValueType.Float, position);
        this.entries.put(key, entry);
        this.write(value);
    }

    /**
     * 向二进制操作流中写入值为value的boolean类型数据
     */
    public void write(boolean value) {
        if (this.stream != null) {
            // One byte, 1 for true and 0 for false, which readBoolean maps back.
            this.stream.writeByte(value ? (byte) 1 : (byte) 0);
        }
    }

    /**
     * 存入boolean类型数据
     */
    public void put(String key, boolean value) {
        int position = this.postion();
        StorageEntry entry = new StorageEntry(key, ValueType.Boolean, position);
        this.entries.put(key, entry);
        this.write(value);
    }

    /**
     * 写入字符串长度及其UTF-8字节
     */
    public void write(String value) {
        int length;
        // TextUtils.isEmpty treats both null and "" as empty, and both cases write a zero length
        // with no bytes after it.
        if (TextUtils.isEmpty(value) == false) {
            try {
                byte[] bytes = value.getBytes("UTF-8");
                length = bytes.length;
                this.write(length);
                if (length > 0)
                    this.write(bytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else
            this.write(0);
    }
}
