/*
 * Fills a lazy list with a comment thread. Each root comment gets its row, then its replies, then
 * an expand or collapse toggle when it has more than two replies, then a divider. After the roots
 * it may add a "view more comments" footer or an empty-state hint. The rows come from `roots`, but
 * the footer and hint check the shared `comments` list instead. The like, delete, reply and
 * load-more actions are all built over the same passed-in states, so their writes reach whoever
 * else reads them.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class ShortVideoCommentsLazyContent(
    private val roots: List<ShortVideoComment>,
    private val comments: SnapshotStateList<ShortVideoComment>,
    private val repliesByRoot: Map<String, List<ShortVideoComment>>,
    private val expandedRoots: SnapshotStateList<String>,
    private val replyTo: MutableState<ShortVideoComment?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onCount: (Int) -> Unit,
    private val count: MutableIntState,
    private val next: MutableState<Int?>,
    private val loadingMore: MutableState<Boolean>,
    private val video: ShortVideoItem,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    /**
     * Runs as the content lambda of a lazy list, so it is re-run to rebuild the items whenever the
     * list content is recomposed.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Keying by the comment id keeps each row's remembered state with its comment when the list
        // changes; a null content type puts every item in one type.
        lazyListScope.items(roots.size, { index -> commentIdSelector(roots[index]) }, { null }) { index ->
            val comment = roots[index]
            CommentRowItem(
                comment = comment,
                isReply = false,
                onReply = remember(comment) { replyToAction(comment, replyTo) },
                onLike = likeAction(scope, comment, ctx, comments),
                onDelete = deleteAction(scope, comments, comment, onCount, ctx, count)
            )
            // A root with no entry in `repliesByRoot` gets an empty list, so it shows no reply
            // rows and no toggle.
            val replies = repliesByRoot[comment.id].orEmpty()
            val expanded = expandedRoots.contains(comment.id)
            // When collapsed, only the first two replies show. For example, five replies show two
            // rows plus the toggle text "展开 5 条回复".
            replies.let { if (expanded) it else it.take(2) }.forEach { reply ->
                CommentRowItem(
                    comment = reply,
                    isReply = true,
                    onReply = remember(reply) { replyToAction(reply, replyTo) },
                    onLike = likeAction(scope, reply, ctx, comments),
                    onDelete = deleteAction(scope, comments, reply, onCount, ctx, count)
                )
            }
            // With exactly two replies all of them are already visible, so no toggle is needed.
            if (replies.size > 2) {
                // Keying on `expanded` rebuilds the toggle after each flip, so it always holds the
                // current expanded value.
                val onToggle = remember(expanded, comment) {
                    ToggleRootExpanded(expanded, expandedRoots, comment)
                }
                Text(
                    text = if (expanded) "收起回复" else "展开 ${replies.size} 条回复",
                    modifier = Modifier
                        .padding(start = 63.dp, top = 4.dp, bottom = 6.dp)
                        .clickable(onClick = onToggle),
                    color = weChatGreen,
                    fontSize = 12.sp
                )
            }
            Divider(thickness = 0.5.dp, color = Palette.divider)
        }
        // The footer needs both a non-null `next` value and at least one loaded comment. An empty
        // list gets the hint below instead.
        if (next.value != null && comments.isNotEmpty()) {
            lazyListScope.item {
                Text(
                    text = if (loadingMore.value) "加载中…" else "查看更多评论",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Each click builds a fresh load-more action and invokes it at once
                            // with the shared paging, loading and error states.
                            loadMoreAction(
                                scope,
                                loadingMore,
                                comments,
                                next,
                                video,
                                error,
                                loading
                            )()
                        }
                        .padding(12.dp),
                    color = weChatGreen,
                    fontSize = 12.sp
                )
            }
        }
        // A null or blank error still counts as no error here, so the hint shows once loading ends
        // with zero comments.
        if (!loading.value && comments.isEmpty() && error.value.isNullOrBlank()) {
            lazyListScope.item {
                EmptyCommentsHint()
            }
        }
    }
}
