/*
 * Pushes the current location through pushLocation, then reloads nearby data into the shared list
 * and timestamp states.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun onPermissionResult(
    ctx: Context,
    msg: MutableState<String>,
    myLoc: MutableState<Location?>,
    items: MutableState<List<JSONObject>>,
    strangers: MutableState<List<JSONObject>>,
    updatedAt: MutableLongState,
) {
    pushLocation(ctx, msg, myLoc)
    // Runs only after pushLocation returns, so an exception there skips the reload.
    loadNearby(items, strangers, updatedAt, msg)
}
