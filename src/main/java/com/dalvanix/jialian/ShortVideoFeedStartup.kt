/*
 * Runs the first feed load with reset, then moves the pager back to page 0. Any exception from
 * scrolling is swallowed, so startup still completes.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 加载后定位到第 0 页。
 */
suspend fun shortVideoFeedStartup(
    pager: PagerState,
    items: SnapshotStateList<ShortVideoItem>,
    startVideoId: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cursor: MutableState<Int?>,
    sort: MutableState<String>,
    loadingMore: MutableState<Boolean>,
) {
    // startVideoId is passed to the load, but the pager still ends on page 0 afterwards.
    loadFeed(items, startVideoId, loading, error, cursor, sort, loadingMore, reset = true)
    // 加载完成后重新定位到首个视频；定位失败时忽略。
    try {
        pager.scrollToPage(0)
    } catch (e: Exception) {
    }
}
