/*
 * A key function that maps every item, null included, to a null key.
 */
package com.dalvanix.jialian

object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
