/*
 * Growable in-memory byte buffer with one cursor shared by reads and writes. The position marks
 * where the next read or write happens, and the length is the high-water mark of written data.
 * Reads stop at the length, while writes past it extend it. Each write calls resize first, so the
 * backing array grows in whole blocks before the copy. StorageWriter writes through one instance,
 * and StorageReader reads from another built over the finished bytes.
 */
package com.framework.storage;

/**
 * 数据流基类
 */
public class BufferStream {
    /**
     * 指定流读取的起始位置
     */
    public enum SeekOrigin {
        /**
         * Begin counts from the start, Current from the position, and End backwards from the
         * length.
         */
        Begin, Current, End
    }

    /**
     * Growth step for resize and size of the first array; the int constructor replaces it.
     */
    private int blockSize = 16384;        // 16K
    /**
     * May be longer than length. StorageReader reads it directly to match its header marker.
     */
    protected byte[] buffer = null;
    private int position = 0;
    /**
     * Count of valid bytes. Anything between length and buffer.length is unused space.
     */
    private int length = 0;

    public BufferStream() {
        this.buffer = new byte[this.blockSize];
    }

    /**
     * 在当前位置附加写入数据，不移动位置也不改变长度
     */
    public int append(byte[] src) {
        if (src != null) {
            int len = src.length;
            // Grows the array so that len bytes fit from the current position before copying. The
            // return value is 0 whatever src is.
            resize(len);
            System.arraycopy(src, 0, this.buffer, this.position, len);
        }
        return 0;
    }

    /**
     * 将位置重置到起始处，以备缓存重用
     */
    public void flush() {
        if (this.buffer == null)
            this.buffer = new byte[this.blockSize];
        // Only the position resets. Length and bytes stay, so toArray still returns the earlier
        // data until it is overwritten.
        this.position = 0;
    }

    /**
     * 返回流数据分块缓存大小
     */
    public int getBufferSize() {
        return this.blockSize;
    }

    /**
     * 返回流数据长度
     */
    public int getLength() {
        return this.length;
    }

    /**
     * 返回流数据的当前位置
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * 读取length个字节，目标存储空间由调用者分配
     */
    public int read(byte[] dst, int dstOffs, int length) {
        // Returns 0 without copying when dst is null or shorter than the request, or when no bytes
        // remain.
        if (dst == null || dst.length < length)
            return 0;
        if (!(this.position < this.length))
            return 0;
        // Shortens the request to what remains. With length 10 and position 8, asking for 4 copies
        // 2 bytes and returns 2.
        if (this.position + length > this.length)
            length = this.length - this.position;
        System.arraycopy(this.buffer, this.position, dst, dstOffs, length);
        this.position += length;
        return length;
    }

    /**
     * 读取一个字节
     */
    public byte readByte() {
        // At the end it returns -1, the same value as a stored 0xFF byte.
        if (this.position < this.length)
            return this.buffer[this.position++];
        return -1;
    }

    /**
     * 按blockSize的整数倍扩充写缓冲
     */
    protected void resize(int curSize) {
        // The new size is position plus curSize rounded up to whole blocks. With 16384-byte
        // blocks, position 16000 and curSize 1000 give 16000 + 16384 = 32384. Only the first
        // length bytes are copied across.
        if (this.position + curSize > this.buffer.length) {
            byte[] bytes = new byte[this.position + (curSize / blockSize) * blockSize + (curSize % blockSize == 0 ? 0 : blockSize)]; // 申请缓冲
            System.arraycopy(this.buffer, 0, bytes, 0, this.length);
            this.buffer = bytes;
        }
    }

    /**
     * 按origin移动当前位置，并返回新位置
     */
    public int seek(int offs, SeekOrigin origin) {
        // Results clamp to the length. With length 100, Begin 150 gives 100, End 30 gives 70 and
        // End 200 gives 0.
        switch (origin) {
            case Begin:
                this.position = offs < this.length ? offs : this.length;
                break;
            case Current:
                this.position = (this.position + offs) < this.length ? this.position + offs : this.length;
                break;
            case End:
                this.position = (this.length - offs) > 0 ? this.length - offs : 0;
                break;
        }
        return this.position;
    }

    /**
     * 设置偏移位置，限制在0与长度之间
     */
    public void setOffset(int offset) {
        if (offset < 0)
            this.position = 0;
        else if (offset > this.length)
            this.position = this.length;
        else
            this.position = offset;
    }

    /**
     * 转换成字节数组
     */
    public byte[] toArray() {
        // Returns a copy trimmed to length, or null when nothing has been written.
        if (this.length > 0) {
            byte[] bytes = new byte[this.length];
            System.arraycopy(this.buffer, 0, bytes, 0, this.length);
            return bytes;
        } else
            return null;
    }

    /**
     * 将字节流写入
     */
    public void write(byte[] source, int srcOffs, int length) {
        // Null sources, lengths above source.length and non-positive lengths write nothing.
        if (source == null)
            return;
        if (source.length < length)
            return;
        if (length <= 0)
            return;
        // Trims to the bytes after srcOffs. A 10-byte source with srcOffs 6 and length 8 writes 4
        // bytes.
        if (length > source.length - srcOffs)
            length = source.length - srcOffs;
        resize(length);
        System.arraycopy(source, srcOffs, this.buffer, this.position, length);
        this.position += length;
        // Length only grows, so overwriting in the middle after a seek keeps the old length.
        if (this.position > this.length)
            this.length = this.position;
    }

    /**
     * 在当前位置写入一字节
     */
    public void writeByte(byte value) {
        // Same growth and length rules as write, for a single byte.
        resize(1);
        this.buffer[this.position++] = value;
        if (this.position > this.length)
            this.length = this.position;
    }

    /**
     * The given size is used for the first array and for every later growth step.
     */
    public BufferStream(int blockSize) {
        this.blockSize = blockSize;
        this.buffer = new byte[this.blockSize];
    }

    /**
     * Uses source itself as the buffer, without copying, with position 0 and length equal to its
     * size, so the bytes are readable at once. Null or empty input gets a fresh block with length
     * 0.
     */
    public BufferStream(byte[] source) {
        if (source != null) {
            this.length = source.length;
            if (this.length > 0) {
                this.buffer = source;
            }
        }
        if (this.buffer == null)
            this.buffer = new byte[this.blockSize];
    }
}
