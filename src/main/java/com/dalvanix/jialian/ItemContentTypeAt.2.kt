package com.dalvanix.jialian

/**
 * Index-based content type lookup; items[i] throws if i is outside the list.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
