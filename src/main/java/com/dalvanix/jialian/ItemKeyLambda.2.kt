package com.dalvanix.jialian

/** 把按 item 取 key 的函数转成按索引取 key：取 items[index] 后交给 key。 */
class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws; key receives the element.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
