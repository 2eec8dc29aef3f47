package com.dalvanix.jialian

/** 挑歌列表项的默认映射:恒返回 null。 */
object PickerNullKey : (Any?) -> Any? { override operator fun invoke(item: Any?): Void? = null }
