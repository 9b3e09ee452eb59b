/*
 * Wraps DiskLruCache behind its own Entry and Editor types. open creates the cache, get returns a
 * readable snapshot of a key, and edit returns a writer for one. Each key holds valueCount
 * streams, addressed by index. A write goes edit, then newOutputStream for each index, then
 * commit. Calling abortUnlessCommitted in a finally releases the edit if commit was never reached.
 */
package framework.cache.disk;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A size-bounded cache of files in one directory, kept by DiskLruCache.
 */
public class DiskCache {

    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    /**
     * A changed appVersion makes DiskLruCache discard existing entries; maxSize is in bytes.
     */
    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /** The entry stored under key, or null. Close it after reading. */
    public Entry get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Entry(snapshot);
    }

    /** An editor for key, or null while another edit of it is open. */
    public Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public static final class Entry {
        private final DiskLruCache.Snapshot snapshot;

        Entry(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /**
         * index runs from 0 to valueCount - 1, as given to open.
         */
        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }

        public void close() {
            snapshot.close();
        }
    }

    public static final class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abortUnlessCommitted() {
            editor.abortUnlessCommitted();
        }
    }
}
