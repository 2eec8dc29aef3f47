/*
 * Tears down the map view on dispose, pausing before destroying, with each call guarded so a
 * failing pause cannot skip destroy.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import com.amap.api.maps.MapView

class LiveLocationMapDisposable(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        try {
            mapView.onPause()
        } catch (_: Exception) {
        }
        try {
            mapView.onDestroy()
        } catch (_: Exception) {
        }
    }
}
