/*
 * A key function that gives null for every item passed in.
 */
package com.dalvanix.jialian

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
