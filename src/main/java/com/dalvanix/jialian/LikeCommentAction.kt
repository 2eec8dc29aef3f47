/*
 * Likes one comment by running LikeCommentRequest on the IO dispatcher, then passing both values
 * of the returned pair, with the comment's id, to updateComment on the shared list.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LikeCommentAction(
    private val comment: ShortVideoComment,
    private val ctx: Context,
    private val comments: SnapshotStateList<ShortVideoComment>

) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = withContext(Dispatchers.IO, LikeCommentRequest(comment))
            updateComment(comments, comment.id, result.first, result.second)
        } catch (e: Exception) {
            // On failure the list stays unchanged and the message, or fallback text, is shown.
            RainToast.error(ctx, e.message ?: "点赞失败")
        }
    }
}
