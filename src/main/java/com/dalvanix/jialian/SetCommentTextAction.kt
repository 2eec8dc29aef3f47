/*
 * Writes each new text value into the held comment text state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SetCommentTextAction(
    private val text: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(newText: String) {
        text.value = newText
    }
}
