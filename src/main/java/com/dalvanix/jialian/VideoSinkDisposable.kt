/*
 * When its Compose effect is disposed, detaches a renderer from a WebRTC video track so no further
 * frames reach it; any exception from removal is ignored.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class VideoSinkDisposable(
    private val track: VideoTrack,
    private val renderer: SurfaceViewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        try {
            track.removeSink(renderer)
        } catch (_: Exception) {
        }
    }
}
