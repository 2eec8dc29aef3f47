/*
 * Handles the end of a pull gesture. If the pull passed the threshold, it reloads the feed from
 * the start and scrolls back to the first page, passing the shared states on to loadFeed. pullY is
 * cleared every time.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 下拉距离超过阈值时刷新并回到第一条，随后清零下拉距离 */
internal class PullRefreshAction(
    private val scope: CoroutineScope,
    private val pullY: MutableState<Float>,
    private val pager: PagerState,
    private val items: SnapshotStateList<ShortVideoItem>,
    private val startVideoId: String?,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val nextCursor: MutableState<Int?>,
    private val feedSort: MutableState<String>,
    private val loadingMore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The check is strictly greater: a pull of 150 triggers a refresh, but exactly 120 does
        // not.
        if (pullY.value > 120f) {
            scope.launch {
                loadFeed(
                    items, startVideoId, loading, error,
                    nextCursor, feedSort, loadingMore,
                    reset = true
                )
                try {
                    // This runs only after loadFeed returns, so the pager jumps to page 0 of the
                    // reloaded list.
                    pager.scrollToPage(0)
                } catch (e: Exception) {
                    // 滚动失败时忽略
                }
            }
        }
        // This runs right away on every call, before the launched refresh finishes, whether or not
        // the threshold was passed.
        pullY.value = 0f
    }
}
