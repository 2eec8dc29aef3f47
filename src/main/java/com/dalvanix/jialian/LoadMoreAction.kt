package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the click handler; the loading flag is read on each call, not when the handler is built.
 */
fun loadMoreAction(
    scope: CoroutineScope,
    loadingMoreState: MutableState<Boolean>,
    comments: SnapshotStateList<ShortVideoComment>,
    nextState: MutableState<Int?>,
    video: ShortVideoItem,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
): () -> Unit = {
    // 正在加载更多时忽略重复触发
    if (!loadingMoreState.value) {
        // Set before launching, so a second tap arriving before the coroutine runs is already
        // ignored.
        loadingMoreState.value = true
        scope.launch { loadCommentsPage(comments, nextState, video, errorState, loadingState, loadingMoreState) }
    }
}
