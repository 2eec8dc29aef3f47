/*
 * Maps a list index to that item's content type.
 */
package com.dalvanix.jialian

/** contentType lambda 适配类。 */
private class ItemContentTypeAt<T: Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
