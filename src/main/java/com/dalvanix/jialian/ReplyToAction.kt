/*
 * Builds a callback that sets the reply target comment.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

fun replyToAction(root: ShortVideoComment, replyToState: MutableState<ShortVideoComment?>): () -> Unit = {
    replyToState.value = root
}
