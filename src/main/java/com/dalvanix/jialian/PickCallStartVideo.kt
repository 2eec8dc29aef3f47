package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableState

class PickCallStartVideo(private val ctx: Context, private val roomId: String, private val otherName: String, private val pickCall: MutableState<Boolean>) : () -> Unit {
    /**
     * Same order as the audio variant: the dialog closes first, then Call.start receives true.
     */
    override fun invoke() {
        pickCall.value = false
        Call.start(ctx, roomId, otherName, true)
    }
}
