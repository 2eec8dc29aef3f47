/*
 * Callable that trims the typed comment and, if anything remains, launches sendMomentComment for
 * this moment in the given scope.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommentSendAction(
    private val scope: CoroutineScope,
    private val commentText: MutableState<String>,
    private val commentFor: MutableState<MomentItem?>,
    private val moment: MomentItem,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val text = commentText.value.trim()
        commentFor.value = null
        // The target is cleared before this check, so whitespace-only text still ends commenting
        // but sends no request.
        if (text.isEmpty()) return
        scope.launch { sendMomentComment(moment, text, tick) }
    }
}
