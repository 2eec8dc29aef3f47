package com.dalvanix.jialian

// Default content type for list items: always null.
private class DefaultItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(p1: Any?): Any? = null
}
