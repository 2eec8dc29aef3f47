/*
 * Renderer callback that only logs a warning under tag rainvideo and ignores its renderer.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.SurfaceViewRenderer

private object LogLocalRendererUpdate : (SurfaceViewRenderer) -> Unit {
    override fun invoke(r: SurfaceViewRenderer) {
        Log.w("rainvideo", "local renderer update")
    }
}
