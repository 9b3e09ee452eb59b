package common.collection;

import java.util.HashMap;

/** A plain map for small, single-threaded tables (the installed packages). */
public class CompactMap<K, V> extends HashMap<K, V> {
}
