/*
 * Maps a list index to the content type of that list element.
 */
package com.dalvanix.jialian

private class MomentsItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
