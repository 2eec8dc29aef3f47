/*
 * Adapts a per-pair content-type function into an index-based lookup over items.
 */
package com.dalvanix.jialian

private class GroupsItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
