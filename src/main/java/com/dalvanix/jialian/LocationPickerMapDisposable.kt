/*
 * Releases the picker's map view on dispose by pausing and then destroying it, ignoring a failure
 * in either step.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import com.amap.api.maps.MapView

class LocationPickerMapDisposable(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        try { mapView.onPause() } catch (_: Exception) {}
        try { mapView.onDestroy() } catch (_: Exception) {}
    }
}
