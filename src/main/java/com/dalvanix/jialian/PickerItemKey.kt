package com.dalvanix.jialian

/** 挑歌列表 key 适配器:等价 { i -> key(items[i]) }。 */
class PickerItemKey(
    private val key: (item: Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = key(items[index]) }
