package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableState

class PickCallStartTrue(private val ctx: Context, private val roomId: String, private val otherName: String, private val pickCallDelegate: MutableState<Boolean>) : () -> Unit {
    /**
     * Same order as the false variant: the dialog closes first, then Call.start receives true.
     */
    override fun invoke() {
        pickCallDelegate.value = false
        Call.start(ctx, roomId, otherName, true)
    }
}
