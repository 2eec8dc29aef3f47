/*
 * Adapts loadDevices into a no-argument callback, passing the loading flag, error text, current
 * device id and device list states for it to update.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LoadDevicesAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val currentId: MutableState<String>,
    private val devices: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        loadDevices(scope, loading, err, currentId, devices)
    }
}
