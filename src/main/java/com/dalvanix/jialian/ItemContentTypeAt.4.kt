package com.dalvanix.jialian

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The content type may be null; the index must be within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
