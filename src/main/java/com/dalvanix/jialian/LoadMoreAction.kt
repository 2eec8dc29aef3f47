/*
 * Builds callbacks that load more comments, and refuses to start a load while loadingMore is true.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Works like the LoadMoreAction class, but launches loadCommentsPage instead of
 * LoadCommentsAction.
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
        // Sets the flag before launching, so a second tap that comes before the coroutine runs is
        // already ignored.
        loadingMoreState.value = true
        scope.launch { loadCommentsPage(comments, nextState, video, errorState, loadingState, loadingMoreState) }
    }
}

/**
 * Takes the same guard as loadMoreAction and passes LoadCommentsAction as the coroutine block.
 */
internal class LoadMoreAction(
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val comments: SnapshotStateList<ShortVideoComment>,
    private val next: MutableState<Int?>,
    private val video: ShortVideoItem,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>

) : () -> Unit {
    override fun invoke() {
        // An early return keeps a load that is already running from being started twice.
        if (loadingMore.value) {
            return
        }
        loadingMore.value = true
        scope.launch(block = LoadCommentsAction(comments, next, video, error, loading, loadingMore))
    }
}
