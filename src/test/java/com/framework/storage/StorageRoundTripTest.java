/*
 * Checks that StorageWriter output, read through BufferStream and StorageReader, gives back typed
 * values by key. It also checks that writes and reads running past the end of a buffer are clipped
 * to the bytes that exist.
 */
package com.framework.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keyed values written by StorageWriter are read back by StorageReader. */
@RunWith(RobolectricTestRunner.class)
public class StorageRoundTripTest {

    @Test
    public void keyedValuesComeBack() {
        StorageWriter writer = new StorageWriter();
        writer.put("name", "天刀");
        writer.put("count", 42);
        // 1L << 40 needs more than 32 bits, so it exercises the 64-bit path.
        writer.put("size", 1L << 40);
        writer.put("on", true);

        StorageReader reader = new StorageReader(new BufferStream(writer.toArray()));

        assertEquals("天刀", reader.getString("name"));
        assertEquals(Integer.valueOf(42), reader.getInt32("count"));
        assertEquals(Long.valueOf(1L << 40), reader.getInt64("size"));
        assertEquals(true, reader.getBoolean("on"));
        // A key that was never written reads as an empty string.
        assertEquals("", reader.getString("missing"));
    }

    @Test
    public void bytesPastTheEndOfASourceOrStreamAreCutAtTheEndAndNotBefore() {
        StorageWriter writer = new StorageWriter();
        // This asks for four bytes from offset 1 of a four-byte array, but only indices 1 to 3
        // exist, so three bytes are written.
        writer.write(new byte[]{1, 2, 3, 4}, 1, 4);
        assertArrayEquals(new byte[]{2, 3, 4}, writer.toArray());

        BufferStream stream = new BufferStream(new byte[]{5, 6, 7});
        byte[] block = new byte[8];
        // Only three bytes are available, so the read returns 3 rather than the 8 requested.
        assertEquals(3, stream.read(block, 0, 8));
        assertEquals(7, block[2]);

        BufferStream empty = new BufferStream(new byte[0]);
        // An empty stream still accepts a write and grows to hold it.
        empty.writeByte((byte) 9);
        assertArrayEquals(new byte[]{9}, empty.toArray());
    }
}
