/*
 * A Compose effect disposal result that destroys the held MapView, but only once the shared
 * creation flag has been set.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.amap.api.maps.MapView

private class MapDisposeEffect(private val created: BooleanArray, private val mapRef: MutableState<MapView?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            // created[0] gates destruction, so a view never marked as created is not destroyed;
            // any exception from onDestroy is swallowed.
            if (created[0]) mapRef.value?.onDestroy()
        } catch (_: Exception) {}
    }
}
