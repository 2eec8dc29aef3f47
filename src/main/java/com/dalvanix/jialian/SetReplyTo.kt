/*
 * Click handler that makes the captured comment the current reply target.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SetReplyTo(
    private val rep: ShortVideoComment,
    private val replyTo: MutableState<ShortVideoComment?>

) : () -> Unit {
    override fun invoke() {
        replyTo.value = rep
    }
}
