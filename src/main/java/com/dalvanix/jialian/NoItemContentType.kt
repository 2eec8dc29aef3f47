/*
 * A shared function object that returns null for every item, whatever the argument.
 */
package com.dalvanix.jialian

object NoItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
