package com.dalvanix.jialian

/**
 * Adapts a per-item key function to index lookup; out-of-range indexes throw.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
