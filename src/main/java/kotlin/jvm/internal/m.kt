/*
 * Copies a collection into an array, treating its size only as a first guess. The iterator is read
 * until it runs out; the array grows when more elements arrive than expected and is trimmed when
 * fewer do. The second form reuses the caller's array when it is large enough, and otherwise
 * allocates one with the same component type.
 */
@file:JvmName("m")

package kotlin.jvm.internal

import java.util.Arrays

/**
 * Shared empty result for collections that report size zero or yield no elements.
 */
private val a = arrayOfNulls<Any?>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val expectedSize = collection.size
    if (expectedSize != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any?>(expectedSize)
            var i = 0
            while (true) {
                val size = i + 1
                result[i] = iterator.next()
                // The array is full, so stop if the iterator is done and otherwise grow it, e.g.
                // size 4 gives (4*3+1) ushr 1 = 6.
                if (size >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // grow by about half, capped just below Int.MAX_VALUE
                    var newSize = (size * 3 + 1) ushr 1
                    // If size*3+1 overflows and the halved result is not larger than size, the
                    // length is set to 2147483645 instead; a full array already that long throws
                    // OutOfMemoryError.
                    if (newSize <= size) {
                        if (size >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    return Arrays.copyOf(result, size)
                }
                i = size
            }
        }
    }
    return a
}

fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) {
        throw NullPointerException()
    }
    val expectedSize = collection.size
    var i = 0
    if (expectedSize == 0) {
        if (array.size > 0) {
            array[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> = if (expectedSize <= array.size) {
                array
            } else {
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, expectedSize) as Array<Any?>
            }
            while (true) {
                val size = i + 1
                result[i] = iterator.next()
                if (size >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // grow by about half, capped just below Int.MAX_VALUE
                    var newSize = (size * 3 + 1) ushr 1
                    if (newSize <= size) {
                        if (size >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // When the caller's array is reused, the slot after the last element is set to
                    // null and the array is returned untrimmed; the copy is made only for arrays
                    // allocated or grown here.
                    if (result === array) {
                        array[size] = null
                        return array
                    }
                    return Arrays.copyOf(result, size)
                }
                i = size
            }
        }
        // The collection reported elements but its iterator yielded none, so it is treated as
        // empty by nulling the first slot.
        if (array.size > 0) {
            array[0] = null
        }
    }
    return array
}
