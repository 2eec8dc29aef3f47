/*
 * Releases a remote renderer; any exception from release is caught and dropped, so callers never
 * see it.
 */
package com.dalvanix.jialian

import org.webrtc.SurfaceViewRenderer

private object ReleaseRemoteRenderer : (SurfaceViewRenderer) -> Unit {
    override fun invoke(r: SurfaceViewRenderer) {
        try {
            r.release()
        } catch (_: Exception) {
        }
    }
}
