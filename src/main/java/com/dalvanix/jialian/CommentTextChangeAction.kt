/*
 * Callable that copies each new text value into the shared comment text state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class CommentTextChangeAction(
    private val commentText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        commentText.value = it
    }
}
