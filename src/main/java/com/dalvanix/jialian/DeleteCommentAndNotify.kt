/*
 * Deletes a comment on the server, then updates the list, count state and callback.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCommentAndNotify(
    context: Context,
    comments: SnapshotStateList<ShortVideoComment>,
    comment: ShortVideoComment,
    countState: MutableIntState,
    onCount: (Int) -> Unit
) {
    try {
        // Runs on the IO dispatcher, and the Int it returns becomes the new comment count.
        val newCount = withContext(Dispatchers.IO) { deleteCommentRequest(comment) }
        // Runs only after the request succeeds, so a failure leaves the list untouched.
        comments.remove(comment)
        countState.intValue = newCount
        onCount(newCount)
    } catch (e: Exception) {
        // Any exception shows a toast, falling back to 删除失败 when the message is null.
        RainToast.error(context, e.message ?: "删除失败")
    }
}
