/*
 * Turns a per-item key function into a key lookup by position.
 */
package com.dalvanix.jialian

private class ItemKeyLambda<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(pos: Int): Any {
        val item = items[pos]
        return key(item)
    }
}
