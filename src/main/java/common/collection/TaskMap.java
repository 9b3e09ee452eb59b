package common.collection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The thread-safe map behind the download registry, its caches and the installed-package table.
 * A null key is never held: looking one up finds nothing, and putting or removing one changes
 * nothing.
 */
public class TaskMap<K, V> extends ConcurrentHashMap<K, V> {

    @Override
    public V get(Object key) {
        // ConcurrentHashMap throws NullPointerException on a null key. These four overrides turn
        // that into "nothing".
        return key == null ? null : super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && super.containsKey(key);
    }

    @Override
    public V put(K key, V value) {
        // A null value with a non-null key still throws. putIfAbsent and putAll are not guarded.
        return key == null ? null : super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return key == null ? null : super.remove(key);
    }
}
