package com.dalvanix.jialian

class IndexedItemTypeAlt(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Out-of-range indices throw here; valid ones always yield null.
        items[i]
        // Every item shares the same (null) content type.
        return null
    }
}
