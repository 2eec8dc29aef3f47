/*
 * Undoes a player binding when a DisposableEffect leaves: unhooks the ready listener from the
 * player and detaches the player from the view, each step guarded on its own.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Disposable cleanup for DisposableEffect: detaches the listener and clears the view's player. */
class PlayerDisposable(
    private val player: ExoPlayer?,
    private val listener: PlayerReadyListener,
    private val playerView: PlayerView
) : DisposableEffectResult {
    override fun dispose() {
        try {
            player?.removeListener(listener)
        } catch (e: Exception) {
        }
        // This has its own try so that a failed listener removal still lets the view be detached.
        try {
            playerView.player = null
        } catch (e: Exception) {
        }
    }
}
