/*
 * Fetches a feed page for the current sort on the IO dispatcher, and on reset also fetches the
 * start video, then merges both into the list and stores the next cursor. Both flags are cleared
 * in finally.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉一页视频：reset 时从头替换列表（有 startVideoId 时该视频排第一），否则按游标追加；游标为空即没有更多 */
suspend fun loadFeed(
    items: SnapshotStateList<ShortVideoItem>,
    startVideoId: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    nextCursor: MutableState<Int?>,
    sort: MutableState<String>,
    loadingMore: MutableState<Boolean>,
    reset: Boolean = false,
) {
    val cursor = if (reset) 0 else nextCursor.value ?: return
    // A reset raises loading and an append raises loadingMore, so the caller can tell a full
    // refresh from paging.
    if (reset) loading.value = true else loadingMore.value = true
    try {
        val (page, next) = withContext(Dispatchers.IO) { ShortVideoApi.feed(cursor, sort = sort.value) }
        val start = if (reset && !startVideoId.isNullOrBlank()) withContext(Dispatchers.IO) { ShortVideoApi.item(startVideoId) } else null
        // Clearing waits until both fetches succeeded, so a failed refresh leaves the old list
        // intact.
        if (reset) items.clear()
        start?.let { items.add(it) }
        // Dedup checks the whole list, including the start item, e.g. start v7 with page v5, v7
        // gives v7, v5, and an append skips ids already loaded.
        items.addAll(page.filter { p -> items.none { it.id == p.id } })
        nextCursor.value = next
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败"
    } finally {
        loading.value = false
        loadingMore.value = false
    }
}
