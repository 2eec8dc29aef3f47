/*
 * Adapts a per-pair key function into an index-based lookup over items.
 */
package com.dalvanix.jialian

private class GroupsItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
