/*
 * Click handler that launches a new LikeCommentAction in the given scope on every call, so
 * repeated taps start separate requests.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LikeCommentLauncher(
    private val scope: CoroutineScope,
    private val comment: ShortVideoComment,
    private val ctx: Context,
    private val comments: SnapshotStateList<ShortVideoComment>

) : () -> Unit {
    override fun invoke() {
        scope.launch(block = LikeCommentAction(comment, ctx, comments))
    }
}
