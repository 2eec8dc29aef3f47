/*
 * Clears the shared reply target by setting the held state to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearReplyToAction(
    private val replyTo: MutableState<ShortVideoComment?>
) : Function0<Unit> {
    override fun invoke() {
        replyTo.value = null
    }
}
