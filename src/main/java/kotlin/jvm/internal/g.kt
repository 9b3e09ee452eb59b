/*
 * Iterates an array in index order; reading past the end restores the index and throws
 * NoSuchElementException instead of ArrayIndexOutOfBoundsException.
 */
package kotlin.jvm.internal

private class g<T>(array: Array<T>) : Iterator<T> {
    private var a = 0
    private val b = array

    public override fun hasNext(): Boolean = a < b.size

    public override fun next(): T {
        try {
            return b[a++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            a--
            throw NoSuchElementException(e.message)
        }
    }
}
