/*
 * Builds a callback that writes each received fix and its accuracy into the two states.
 */
package com.dalvanix.jialian

import android.location.Location
import androidx.compose.runtime.MutableState

fun liveLocationListener(
    me: MutableState<Location?>,
    accuracy: MutableState<Float>
): (Location) -> Unit = { loc ->
    me.value = loc
    accuracy.value = loc.accuracy
}
