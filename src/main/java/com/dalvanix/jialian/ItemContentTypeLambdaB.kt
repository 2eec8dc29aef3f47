/*
 * Maps a list position to its item's content type via items[pos].
 */
package com.dalvanix.jialian

private class ItemContentTypeLambdaB<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(pos: Int): Any? {
        val item = items[pos]
        return contentType(item)
    }

}
