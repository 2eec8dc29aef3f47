package com.dalvanix.jialian

/** LazyColumn items 的默认选择器：对任意 item 都返回 null。 */
object DefaultItemKey : (Any?) -> Void? {
    /**
     * Void? admits only null; a null key makes LazyColumn key items by position.
     */
    override fun invoke(item: Any?): Void? = null
}
