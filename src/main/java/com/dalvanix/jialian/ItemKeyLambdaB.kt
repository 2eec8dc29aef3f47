/*
 * Maps a list index to key(items[pos]); an out-of-range pos throws.
 */
package com.dalvanix.jialian

private class ItemKeyLambdaB<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(pos: Int): Any {
        val item = items[pos]
        return key(item)
    }
}
