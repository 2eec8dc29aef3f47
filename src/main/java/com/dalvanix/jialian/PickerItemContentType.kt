package com.dalvanix.jialian

/** 挑歌列表 contentType 适配器:等价 { i -> contentType(items[i]) }。 */
class PickerItemContentType(
    private val contentType: (item: Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = contentType(items[index]) }
