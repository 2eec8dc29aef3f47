/*
 * Works like the audio handler but passes true as the last Call.start argument.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BubbleCallStartVideo(
    private val context: Context,
    private val roomId: String,
    private val nm: String,
    private val callChoice: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the choice is hidden even if Call.start throws.
        callChoice.value = false
        Call.start(context, roomId, nm.ifBlank { "对方" }, true)
    }
}
