package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableState

/** Closes the call-type chooser and starts an audio-only call
 *  (`isVideo = false`). Mirror of [VideoCallStarter] without the
 *  camera permission check. */
internal class AudioCallStarter(
    private val ctx: Context,
    private val roomId: String,
    private val peerDisplay: String,
    private val pickCallType: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The chooser is hidden first, so it is already closed when Call.start runs, even if that
        // call throws.
        pickCallType.value = false
        Call.start(ctx, roomId, peerDisplay, isVideo = false)
    }
}
