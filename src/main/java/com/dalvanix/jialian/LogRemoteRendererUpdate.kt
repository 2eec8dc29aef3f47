/*
 * Logs a warning under tag rainvideo for a remote renderer update, without touching the renderer.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.SurfaceViewRenderer

private object LogRemoteRendererUpdate : (SurfaceViewRenderer) -> Unit {
    override fun invoke(r: SurfaceViewRenderer) {
        Log.w("rainvideo", "remote renderer update")
    }
}
