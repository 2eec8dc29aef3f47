/*
 * Implements pull-to-refresh on a vertical drag. Downward drag distance builds up in pullY, and on
 * release a pull of more than 120 reloads the feed from scratch and scrolls the pager to the top.
 * The start, end and cancel handlers share pullY with the drag callback. Start and cancel zero it;
 * end decides whether to reload and then zeroes it. Upward drags are ignored and left unconsumed
 * for other handlers.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 下拉刷新 Lambda。
 */
private class PullStartHandler(
    private val pullY: MutableState<Float>,
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        pullY.value = 0f
    }
}

/**
 * Runs on release, reading pullY before resetting it.
 */
private class PullEndHandler(
    private val scope: CoroutineScope,
    private val pullY: MutableState<Float>,
    private val pager: PagerState,
    private val items: SnapshotStateList<ShortVideoItem>,
    private val startVideoId: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val nextCursor: MutableState<Int?>,
    private val feedSort: MutableState<String>,
    private val loadingMore: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // For example, drags of 80 and 50 total 130, which is above 120, so the feed reloads; a
        // single drag of 100 does not. Because of the cap, pullY stays between 0 and 220.
        val shouldReload = pullY.value > 120f
        if (shouldReload) {
            scope.launch {
                loadFeed(
                    items,
                    startVideoId,
                    loading,
                    error,
                    nextCursor,
                    feedSort,
                    loadingMore,
                    reset = true
                )
                try {
                    pager.scrollToPage(0)
                } catch (e: Exception) {
                }
            }
        }
        // The reset happens at once, without waiting for the launched load, so every new gesture
        // starts from zero.
        pullY.value = 0f
    }
}

/**
 * On cancel, the pull is dropped without reloading.
 */
private class PullCancelHandler(
    private val pullY: MutableState<Float>,
) : () -> Unit {

    override fun invoke() {
        pullY.value = 0f
    }
}

internal class PullGestureDetector(
    private val pullY: MutableState<Float>,
    private val scope: CoroutineScope,
    private val pager: PagerState,
    private val items: SnapshotStateList<ShortVideoItem>,
    private val startVideoId: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val nextCursor: MutableState<Int?>,
    private val feedSort: MutableState<String>,
    private val loadingMore: MutableState<Boolean>,
) {
    /**
     * Suspends while the pointer scope is active, sending each gesture phase to the handlers
     * above.
     */
    suspend fun invoke(pointerScope: PointerInputScope) = pointerScope.detectVerticalDragGestures(
        onDragStart = PullStartHandler(pullY),
        onDragEnd = PullEndHandler(
            scope,
            pullY,
            pager,
            items,
            startVideoId,
            loading,
            error,
            nextCursor,
            feedSort,
            loadingMore
        ),
        onDragCancel = PullCancelHandler(pullY),
        onVerticalDrag = { change, dragAmount ->
            // Only downward drags add to the pull distance, capped at 220.
            if (dragAmount > 0f) {
                pullY.value = (pullY.value + dragAmount).coerceAtMost(220f)
                // Consuming only downward changes keeps them from reaching other gesture handlers.
                change.consume()
            }
        }
    )
}
