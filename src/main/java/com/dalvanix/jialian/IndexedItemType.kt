package com.dalvanix.jialian

class IndexedItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The index is still checked, so out-of-range throws before null.
        items[i]
        // Every item shares the same (null) content type.
        return null
    }
}
