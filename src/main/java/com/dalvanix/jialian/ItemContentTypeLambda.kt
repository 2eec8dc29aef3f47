/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.dalvanix.jialian

private class ItemContentTypeLambda<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(pos: Int): Any? {
        val item = items[pos]
        return contentType(item)
    }

}
