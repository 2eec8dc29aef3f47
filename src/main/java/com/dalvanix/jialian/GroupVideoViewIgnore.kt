/*
 * Takes a SurfaceViewRenderer and does nothing with it, a renderer callback without side effects.
 */
package com.dalvanix.jialian

import org.webrtc.SurfaceViewRenderer

object GroupVideoViewIgnore : (SurfaceViewRenderer) -> Unit {
    override fun invoke(it: SurfaceViewRenderer) {
    }
}
