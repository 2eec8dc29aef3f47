package com.dalvanix.jialian

/** 本地消息库（SQLite）；库本身随 issue 03 加入，在那之前还没有本地数据可清 */
object Store {
    fun clearAll() {}
}
