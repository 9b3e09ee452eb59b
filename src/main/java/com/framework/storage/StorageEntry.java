/*
 * Record of one stored key: its value type and the byte offset of its value inside the data block.
 * StorageWriter creates these as values are put, and StorageReader rebuilds them from the key
 * header. Nothing changes them after construction.
 */
package com.framework.storage;

class StorageEntry {
    private String key;
    private ValueType type;
    private int offset;

    public StorageEntry(String key, ValueType type, int offset) {
        this.key = key;
        this.type = type;
        this.offset = offset;
    }

    public String getKey() {
        return this.key;
    }

    public int getOffset() {
        return this.offset;
    }

    public ValueType getType() {
        return this.type;
    }
}
