/*
 * Sends a like request and writes the server's liked flag and count into the list.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun likeCommentAndUpdate(
    context: Context,
    comment: ShortVideoComment,
    comments: SnapshotStateList<ShortVideoComment>
) {
    try {
        val (liked, likeCount) = withContext(Dispatchers.IO) { likeCommentRequest(comment) }
        // Matches by comment.id rather than the object passed in.
        updateComment(comments, comment.id, liked, likeCount)
    } catch (e: Exception) {
        // Shows a toast on any exception, falling back to 点赞失败.
        RainToast.error(context, e.message ?: "点赞失败")
    }
}
