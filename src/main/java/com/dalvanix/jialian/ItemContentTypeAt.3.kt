package com.dalvanix.jialian

private class ItemContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Index must be within items, else IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
