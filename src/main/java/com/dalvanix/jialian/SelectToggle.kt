/*
 * An action that adds an image's uri to, or removes it from, a shared selection list.
 */
package com.dalvanix.jialian

import android.net.Uri
import androidx.compose.runtime.MutableState

private class SelectToggle(
        private val idx: Int,
        private val img: DeviceImage,
    private val selected: MutableState<List<Uri>>
) : Function0<Unit> {
    override fun invoke() {
        // If idx is zero or more, every copy of the uri is removed; a negative idx appends it.
        selected.value =
                if (idx >= 0) selected.value.filter { it != img.uri } else selected.value + img.uri
    }
}
