/*
 * Releases a WebRTC SurfaceViewRenderer when its Compose effect is disposed, ignoring any
 * exception from release.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer

class SurfaceReleaseDisposable(
    private val renderer: SurfaceViewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        try {
            renderer.release()
        } catch (_: Exception) {
        }
    }
}
