package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * LoadMoreAction sets loadingMore before launching this, and loadComments receives it with the rest of the
 * state.
 */
internal class LoadCommentsAction(
    private val comments: SnapshotStateList<ShortVideoComment>,
    private val next: MutableState<Int?>,
    private val video: ShortVideoItem,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>

) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadComments(comments, next, video, error, loading, loadingMore, false)
    }
}
