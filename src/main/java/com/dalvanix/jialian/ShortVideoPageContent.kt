/*
 * Draws one page of the vertical video pager from the item at that index and hands ShortVideoPage
 * its state and callbacks. Only the current page gets the shared player. A like calls
 * ShortVideoApi and writes the returned state back into the shared items list. Comments and report
 * store the item in caller-owned state.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** VerticalPager 内容 lambda 转发：(pagerScope, page) -> Unit */
internal class ShortVideoPageContent(
    private val items: SnapshotStateList<ShortVideoItem>,
    private val pager: PagerState,
    private val activePlayer: ExoPlayer?,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val commentsFor: MutableState<ShortVideoItem?>,
    private val reportFor: MutableState<ShortVideoItem?>
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // page must be a valid index into items, or this throws.
        val item = items[page]
        val isCurrent = pager.currentPage == page
        // Every other page gets null, so only the page equal to currentPage holds activePlayer.
        val player = if (pager.currentPage == page) activePlayer else null

        val onLike = {
            scope.launch {
                try {
                    // The network call runs on the IO dispatcher, and the list update after it
                    // runs back on scope's dispatcher.
                    val (liked, count) = withContext(Dispatchers.IO) {
                        ShortVideoApi.like(item.id)
                    }
                    // Looks the video up again by id when the response arrives, since a refresh or
                    // delete may have moved it meanwhile.
                    val i = items.indexOfFirst { it.id == item.id }
                    if (i >= 0) items[i] = items[i].copy(liked = liked, likeCount = count)
                } catch (e: Exception) {
                    RainToast.error(ctx, e.message ?: "点赞失败")
                }
            }
            Unit
        }
        // Keying remember on item keeps the same lambda across recompositions until the item at
        // this page changes.
        val onComments = remember(item) { { commentsFor.value = item } }
        val onReport = remember(item) { { reportFor.value = item } }

        ShortVideoPage(
            item = item,
            isCurrentPage = isCurrent,
            activePlayer = player,
            onBack = onBack,
            onLike = onLike,
            onComments = onComments,
            onReport = onReport,
            modifier = Modifier.fillMaxSize()
        )
    }
}
