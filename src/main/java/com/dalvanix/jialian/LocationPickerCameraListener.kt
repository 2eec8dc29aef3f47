/*
 * Listens to the picker's map camera and acts only when a move finishes. It stores the camera
 * target as the selected centre and keeps a single reverse-geocode job in shared state. Each new
 * stop restarts the 450 ms wait, so only the final resting point fills in the address and name.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationPickerCameraListener(
    private val scope: CoroutineScope,
    private val center: MutableState<LatLng>,
    private val geocodeJob: MutableState<Job?>,
    private val ctx: Context,
    private val address: MutableState<String>,
    private val name: MutableState<String>
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(position: CameraPosition?) = Unit
    override fun onCameraChangeFinish(position: CameraPosition?) {
        // A null position or null target leaves the centre and any pending lookup unchanged.
        val target = position?.target ?: return
        center.value = target
        // Debounce reverse geocoding while the camera keeps moving
        geocodeJob.value?.cancel()
        geocodeJob.value = scope.launch {
            delay(450)
            reverseGeocode(ctx, address, name, target)
        }
    }
}
