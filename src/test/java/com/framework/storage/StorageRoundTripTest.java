package com.framework.storage;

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
        // 1L << 40 = 1099511627776, beyond int range, so getInt64 must carry all 64 bits.
        writer.put("size", 1L << 40);
        writer.put("on", true);

        StorageReader reader = new StorageReader(new BufferStream(writer.toArray()));

        assertEquals("天刀", reader.getString("name"));
        assertEquals(Integer.valueOf(42), reader.getInt32("count"));
        assertEquals(Long.valueOf(1L << 40), reader.getInt64("size"));
        assertEquals(true, reader.getBoolean("on"));
        // An absent key reads back as "", not null.
        assertEquals("", reader.getString("missing"));
    }
}
