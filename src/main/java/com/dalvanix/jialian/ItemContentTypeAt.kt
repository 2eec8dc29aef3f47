package com.dalvanix.jialian

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the element at position p1 before calling contentType; p1 must be within items'
     * bounds.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
