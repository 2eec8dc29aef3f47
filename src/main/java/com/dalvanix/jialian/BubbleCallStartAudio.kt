/*
 * Hides the call-type choice, then starts a call in roomId, passing false as the last Call.start
 * argument.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BubbleCallStartAudio(
    private val context: Context,
    private val roomId: String,
    private val nm: String,
    private val callChoice: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        callChoice.value = false
        // A blank nm falls back to 对方.
        Call.start(context, roomId, nm.ifBlank { "对方" }, false)
    }
}
