/*
 * Turns comment deletion into a no-argument callback that runs deleteCommentAndNotify in the given
 * scope.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned lambda starts its own coroutine.
 */
fun deleteAction(
    scope: CoroutineScope,
    comments: SnapshotStateList<ShortVideoComment>,
    comment: ShortVideoComment,
    onCount: (Int) -> Unit,
    context: Context,
    countState: MutableIntState
): () -> Unit = {
    scope.launch { deleteCommentAndNotify(context, comments, comment, countState, onCount) }
}
