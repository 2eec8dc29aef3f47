package com.dalvanix.jialian

/**
 * Its only possible return value is null, whatever the item.
 */
private class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
