/*
 * When invoked, reloads the feed from scratch in a coroutine and then scrolls the pager back to
 * its first page, keeping the current sort.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadAction(
    private val scope: CoroutineScope,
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
        // launch returns at once, so the caller is not blocked while the feed loads.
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
            // This runs only after loadFeed returns; any exception from the scroll is caught and
            // ignored.
            try {
                pager.scrollToPage(0)
            } catch (e: Exception) {
            }
        }
    }
}
