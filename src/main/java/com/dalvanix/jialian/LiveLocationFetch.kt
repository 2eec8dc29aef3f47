/*
 * Makes one attempt at a fix; a non-null result replaces the state, while null or any exception
 * keeps the old value.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState

fun fetchLiveLocation(
    ctx: Context,
    me: MutableState<Location?>
) {
    try {
        val loc = Loc.current(ctx)
        if (loc != null) me.value = loc
    } catch (_: Exception) {
    }
}
