/*
 * A suspending refresh that raises busy, runs pushLocation and then loadNearby in sequence, and
 * lowers busy afterwards. It must be called from a coroutine.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LocationScreenRefreshAction(
    private val busy: MutableState<Boolean>,
    private val ctx: Context,
    private val msg: MutableState<String>,
    private val myLoc: MutableState<Location?>,
    private val items: MutableState<List<JSONObject>>,
    private val strangers: MutableState<List<JSONObject>>,
    private val updatedAt: MutableLongState,
) {
    suspend fun invoke() {
        // Set before both calls, so the busy flag covers the location push as well as the list
        // load.
        busy.value = true
        pushLocation(ctx, msg, myLoc)
        loadNearby(items, strangers, updatedAt, msg)
        busy.value = false
    }
}
