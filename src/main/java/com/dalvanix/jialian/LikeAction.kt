/*
 * Turns liking a comment into a no-argument callback that launches likeCommentAndUpdate.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned lambda starts its own coroutine.
 */
fun likeAction(
    scope: CoroutineScope,
    comment: ShortVideoComment,
    context: Context,
    comments: SnapshotStateList<ShortVideoComment>
): () -> Unit = { scope.launch { likeCommentAndUpdate(context, comment, comments) } }
