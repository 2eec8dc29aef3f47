/*
 * Deletes one comment. The request runs on the IO dispatcher, and only after it returns is the
 * comment removed from the shared list and the returned total passed to both the count state and
 * onCount.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteCommentAction(
    private val comments: SnapshotStateList<ShortVideoComment>,
    private val comment: ShortVideoComment,
    private val onCount: (Int) -> Unit,
    private val ctx: Context,
    private val count: MutableIntState

) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val total = withContext(Dispatchers.IO, DeleteCommentRequest(comment))
            comments.remove(comment)
            count.intValue = total
            onCount(total)
        } catch (e: Exception) {
            // Any failure leaves the list and count unchanged and shows the exception message, or
            // fallback text when the message is null.
            RainToast.error(ctx, e.message ?: "删除失败")
        }
    }
}
