package com.dalvanix.jialian

/** 同 ItemKeyLambda：按索引取 items[index] 后交给 contentType。 */
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws; contentType receives the element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
