/*
 * Fetches one notification page on the IO dispatcher and replaces or extends the list, storing the
 * next cursor and the error text, with loading raised for the whole call.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉一页视频号消息：reset 时从头替换，否则从 next 追加；next 为 0 表示没有更多（后续页的游标总大于 0） */
suspend fun loadShortVideoNotifications(items: SnapshotStateList<ShortVideoNotification>, next: MutableState<Int>, error: MutableState<String>,
                                        loading: MutableState<Boolean>, reset: Boolean) {
    loading.value = true
    try {
        // A reset always asks for cursor 0, and otherwise the stored next is used as is.
        val (page, n) = withContext(Dispatchers.IO) { ShortVideoApi.notifications(if (reset) 0 else next.value) }
        if (reset) items.clear()
        items.addAll(page)
        // A null cursor from the server is stored as 0, the value that marks the end.
        next.value = n ?: 0
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败"
    } finally {
        loading.value = false
    }
}
