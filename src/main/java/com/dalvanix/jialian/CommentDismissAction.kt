/*
 * Callable that ends commenting by resetting the shared target moment to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class CommentDismissAction(
    private val commentFor: MutableState<MomentItem?>,
) : () -> Unit {
    override fun invoke() {
        commentFor.value = null
    }
}
