/*
 * Adapts a deletion to a no-argument click handler: each call launches a new DeleteCommentAction
 * in the given scope and returns at once, without waiting for the request.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCommentLauncher(
    private val scope: CoroutineScope,
    private val comments: SnapshotStateList<ShortVideoComment>,
    private val comment: ShortVideoComment,
    private val onCount: (Int) -> Unit,
    private val ctx: Context,
    private val count: MutableIntState

) : () -> Unit {
    override fun invoke() {
        scope.launch(block = DeleteCommentAction(comments, comment, onCount, ctx, count))
    }
}
