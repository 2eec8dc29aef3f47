package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Player listener that only flips a compose state when the first frame is rendered. */
class PlayerReadyListener(private val playerReady: MutableState<Boolean>) : Player.Listener {
    /**
     * This only ever sets the state to true and never resets it.
     */
    override fun onRenderedFirstFrame() {
        playerReady.value = true
    }
}
