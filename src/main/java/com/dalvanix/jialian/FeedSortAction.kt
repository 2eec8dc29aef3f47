/*
 * Switches the feed sort between "hot" and "new", then reloads the feed from scratch and returns
 * the pager to its first page.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedSortAction(
    private val scope: CoroutineScope,
    private val feedSort: MutableState<String>,
    private val pager: PagerState,
    private val items: SnapshotStateList<ShortVideoItem>,
    private val startVideoId: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val nextCursor: MutableState<Int?>,
    private val loadingMore: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Only "hot" becomes "new"; any other value, including "new" or an unexpected one, becomes
        // "hot".
        feedSort.value = if (feedSort.value == "hot") "new" else "hot"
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
            // This runs only after loadFeed returns, since the two steps are sequential in the
            // coroutine; any exception from the scroll is caught and ignored.
            try {
                pager.scrollToPage(0)
            } catch (e: Exception) {
            }
        }
    }
}
