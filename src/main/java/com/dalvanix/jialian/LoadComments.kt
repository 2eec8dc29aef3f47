/*
 * Fetches one comment page on the IO dispatcher and merges it into the shared list, storing the
 * next cursor and clearing or setting the error; both loading flags are reset in finally whatever
 * happens.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉一页评论（每页若干条根评论连同其回复）：reset 时替换列表，否则按游标追加；游标为空即没有更多 */
suspend fun loadComments(
    comments: SnapshotStateList<ShortVideoComment>,
    next: MutableState<Int?>,
    video: ShortVideoItem,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // When not resetting and no cursor is left, it returns before any flag changes, so a finished
    // list makes no request.
    val cursor = if (reset) 0 else next.value ?: return
    if (reset) loading.value = true
    try {
        val (page, n) = withContext(Dispatchers.IO) { ShortVideoApi.comments(video.id, cursor) }
        // The list is cleared only after the fetch succeeds, so a failed refresh keeps the old
        // comments shown.
        if (reset) comments.clear()
        comments.addAll(page)
        next.value = n
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败"
    } finally {
        loading.value = false
        loadingMore.value = false
    }
}
