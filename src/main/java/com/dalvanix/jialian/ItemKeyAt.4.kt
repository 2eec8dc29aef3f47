package com.dalvanix.jialian

// Maps a list index to the key of the item at that index
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The index must lie within items, or items[i] fails.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
